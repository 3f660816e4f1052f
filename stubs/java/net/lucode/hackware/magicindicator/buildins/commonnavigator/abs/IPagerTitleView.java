// Stand-in for the MagicIndicator library's title view interface: a small replacement written
// from this app's calls. The navigator tells it which part of it the line covers.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * The library's version has onSelected, onDeselected, onEnter and onLeave instead.
 */
public interface IPagerTitleView {
    /** The part of the title, in its own x coordinates, that lies over the line. */
    void setClipRange(float left, float right);
}
