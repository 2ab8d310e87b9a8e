/*
 * Answers a launcher's request to create a home-screen shortcut. When started with the
 * create-shortcut action, it returns an intent that carries the app name, the logo icon and an
 * intent that opens the main file-manager activity. Otherwise it reports cancellation, and in both
 * cases it closes at once without showing any screen.
 */
package com.nd.android.smarthome.filemanager.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.nd.android.smarthome.filemanager.R;
import com.nd.android.smarthome.filemanager.activity.FileManagerMainActivity;

public class FileManagerShortCut extends Activity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Intent intent = getIntent();
        if ( Intent.ACTION_CREATE_SHORTCUT.equals( intent.getAction() ) )
        {
            Intent addshortcut = new Intent();
            addshortcut.putExtra( Intent.EXTRA_SHORTCUT_NAME, getText( R.string.app_name ) );
            Parcelable iconResource = Intent.ShortcutIconResource.fromContext( this, R.drawable.logo );
            addshortcut.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource );
            
            Intent startSoftManager = new Intent( this, FileManagerMainActivity.class );
            addshortcut.putExtra( Intent.EXTRA_SHORTCUT_INTENT, startSoftManager );
            setResult( RESULT_OK, addshortcut );
        }
        else
        {
            setResult( RESULT_CANCELED );
        }
        // Finishing right away hands the result set above back to the caller.
        finish();
    }
}
