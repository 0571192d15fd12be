/*
 * Reacts to a result broadcast by reading an integer switch code and optional XML text from its
 * extras, then shows that text as a long toast.
 */
package com.evtetec.SPP2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import jp.co.evtetec.apps.paid_b.wmwaterapp.WMWDisneyBootView;

public class ListenResultReceive extends BroadcastReceiver {
	String TAG = "SPP2Log";
	@Override
	public void onReceive(Context context, Intent intent) {
		String strXML ="";
		if (intent.getExtras() != null) {
			Log.d(TAG, "thi is roascast recceive");
			// getInt returns 0 when the key is absent, which falls to the default case and does
			// nothing.
			int resultSwitch = intent.getExtras().getInt("resultBroascastWitch");
			Log.d(TAG, "strWitch:"+resultSwitch);
			switch (resultSwitch) {
			case (ParamBroadCastReceive.versionUpBase):{
				Log.d(TAG, "This is versionUp BaseApp");
				strXML = intent.getExtras().getString("resultXMLBroascast");
				if (strXML != null){
					Log.d(TAG, strXML);
					Toast.makeText(context, strXML, Toast.LENGTH_LONG).show();
				}
				// Only the base-app update result also asks the boot view to finish the content
				// app, whether or not any text was sent.
				WMWDisneyBootView.getFinishContentApp();
			}
				break;
			case (ParamBroadCastReceive.versionUpContentApp): {
				Log.d(TAG, "This is versionUp ContentApp");
				strXML = intent.getExtras().getString("resultXMLBroascast");
				if (strXML != null){
					Log.d(TAG, strXML);
					Toast.makeText(context, strXML, Toast.LENGTH_LONG).show();
				}
			}
				break;
			case (ParamBroadCastReceive.DownloadAsset): {
				Log.d(TAG, "This is Download Asset");
				strXML = intent.getExtras().getString("resultXMLBroascast");
				if (strXML != null){
					Log.d(TAG, strXML);
					Toast.makeText(context, "Download successful: " + strXML, Toast.LENGTH_LONG).show();
				}
			}
				break;
			default:
				break;
			}
		}

	}
}
