/*
 * Holds two strings, an app category and a splash key, behind plain getters and setters, and is
 * Serializable so an instance can be written whole.
 */
package com.bravemex.flywheel.object;

import java.io.Serializable;

public class AppInfo implements Serializable
{

    String appcatg, splashkey;

    public String getvenuesplashkey()
    {
	return splashkey;
    }

    public void setvenuesplashkey(String splashkey)
    {
	this.splashkey = splashkey;
    }

    public String getAppcatg()
    {
	return appcatg;
    }

    public void setAppcatg(String appcatg)
    {
	this.appcatg = appcatg;
    }
}
