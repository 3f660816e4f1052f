// Stand-in for the MagicIndicator library's indicator interface: a small replacement written from
// this app's calls. The navigator tells it where the line goes.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * The library's version gets page moves and title positions instead.
 */
public interface IPagerIndicator {
    /** The line's left and right edge in the navigator's title strip. */
    void setLinePosition(float left, float right);
}
