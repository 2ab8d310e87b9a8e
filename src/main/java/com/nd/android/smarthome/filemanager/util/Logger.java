/*
 * Writes debug messages to the Android log only while the isDebug switch is on.
 */
package com.nd.android.smarthome.filemanager.util;

import android.util.Log;

public class Logger
{
    public static boolean isDebug = false;
    
    public static void DEBUG( String tag, String msg )
    {
        if( isDebug )
        {
            Log.d( tag, msg );
        }
    }
}
