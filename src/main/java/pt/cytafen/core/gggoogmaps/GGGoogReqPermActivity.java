/*
 * Abstract base activity that makes sure the fine location permission question has been answered
 * before it runs the subclass hook onFinishRequPermissions. Before API 23, or when the permission
 * is already granted, the hook runs at once inside onCreate. Otherwise it runs in
 * onRequestPermissionsResult after the user answers, whether the permission was granted or
 * refused, so the hook must check the permission itself.
 */
package pt.cytafen.core.gggoogmaps;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import pt.cytafen.core.ggutils.GGLogger;

/**
 * Quando queres fazer algo imediatamente 
 * depois os utilizador responder 
 * aos pedidos de permissoes.
 */
public abstract  class GGGoogReqPermActivity extends AppCompatActivity {
	/**
	 * Marks this activity's own request, so onRequestPermissionsResult can pass results with any
	 * other code to super.
	 */
	private final int REQUEST_CODE_ASK_FOR_PERMISSIONS = 6546;


	/*******************************************************
	 * This methos is executed when the user accept 
	 * or not permmisson request
	 ******************************************************/
	protected abstract  void onFinishRequPermissions();
	
	/***********************************************************************************
	 * Request appication permisson.
	 ***********************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			GGLogger.log_i(getClass().getName(), "Request user permissons");
			// Only fine location is checked and requested here, while the map fragment also asks
			// for coarse.
			if (ContextCompat.checkSelfPermission(this,	android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_FOR_PERMISSIONS);
			} else {
				GGLogger.log_i(getClass().getName(), "All permissions granted");
				onFinishRequPermissions();
			}
		} else {
			GGLogger.log_i(getClass().getName(), "Not necessary requet user permissions");
			onFinishRequPermissions();
		}
		super.onCreate(savedInstanceState);
	}
	/***********************************************************************************
	 * Callback received when a permissions request has been completed.
	 ***********************************************************************************/
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_FOR_PERMISSIONS: {
				// An empty result, as when the request is interrupted, counts as refused.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					GGLogger.log_i(getClass().getName(), "Permission granted");
				} else {
					GGLogger.log_i(getClass().getName(), "No permisson granted");
				}
				// Runs whether or not the permission was granted.
				onFinishRequPermissions();
				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
}
