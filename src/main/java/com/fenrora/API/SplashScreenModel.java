/*
 * Binds BasicReceiveModel to SplashScreen, which holds image and click strings and an int time
 * that defaults to 0.
 */
package com.fenrora.API;

public class SplashScreenModel extends BasicReceiveModel<SplashScreenModel.SplashScreen>
{
    public class SplashScreen
    {
        public String image;
        public String click;
        public int time = 0;
    }
}
