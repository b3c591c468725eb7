/*
 * Home screen that shows either an Instagram sign-in entry or the signed-in user, and starts the
 * photo chooser or the editor. onCreate picks the panel from the token stored in
 * MySharedPreferencesEdit. getUserInstagramInfo shows the cached name and picture, then refreshes
 * them and the user id from the API. checkInstagram either opens the chooser with a recent-media
 * request for that id or runs OauthActivity, whose result leads onActivityResult back to the same
 * token check.
 */
package com.teltarix.instavideo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltarix.instavideo.bean.Image;
import com.teltarix.instavideo.constant.ImageLoaderConstants;
import com.teltarix.instavideo.data.MySharedPreferencesEdit;
import com.teltarix.instavideo.util.MyLog;
import com.teltarix.instavideo.util.Utility;
import com.teltarix.instavideo.view.RemoveAllDialog;
import com.loopj.android.http.FourTeamHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalsario.instavine.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 主视窗
 *
 */
public class MainActivity extends BaseActivity{

	private ArrayList<Image> urlList = new ArrayList<Image>();
	/**
	 * Re-read from preferences in onCreate, checkInstagram and onActivityResult;
	 * getUserInstagramInfo sends this field as access_token.
	 */
	private String token;
	private RelativeLayout instagramLayout;
	private RelativeLayout loginOutLayout;
	private ProgressDialog pDialog;
	private ImageButton signOutText;
	private TextView userNameText;
	private ImageView userLogoImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Loding data...");
		// The dialog cannot be dismissed by the user; only the request callbacks close it.
		pDialog.setCancelable(false);
		TextView mainNameText = (TextView) findViewById(R.id.mainNameText);
		Typeface tf = Typeface.createFromAsset(getAssets(),
                "HelveticaNeueLTPro-ThEx.otf");
		mainNameText.setTypeface(tf);
		TextView mainDescText = (TextView) findViewById(R.id.mainDescText);
		mainDescText.setTypeface(tf);
		TextView instagramText = (TextView) findViewById(R.id.instagramText);
		instagramText.setTypeface(tf);
		TextView photoLibraryText = (TextView) findViewById(R.id.photoLibraryText);
		photoLibraryText.setTypeface(tf);
		signOutText = (ImageButton) findViewById(R.id.signOutText);
		userNameText = (TextView) findViewById(R.id.userNameText);
		userNameText.setTypeface(tf);
		userLogoImage =  (ImageView) findViewById(R.id.userLogoImage);
		
		
		
		token =  MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getTokenID();
        loginOutLayout =  (RelativeLayout) findViewById(R.id.loginOutLayout);
        instagramLayout =  (RelativeLayout) findViewById(R.id.instagramLayout);
        // A null or empty token shows the sign-in entry; otherwise the user panel is shown and
        // refreshed.
        if(token!=null&&token.length()>0){
        	loginOutLayout.setVisibility(View.VISIBLE);
        	instagramLayout.setVisibility(View.INVISIBLE);
        	getUserInstagramInfo();
        }
        else{
        	loginOutLayout.setVisibility(View.INVISIBLE);
        	instagramLayout.setVisibility(View.VISIBLE);
        }
        signOutText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final RemoveAllDialog dialog = new RemoveAllDialog(MainActivity.this);  
				dialog.setTitle(getString(R.string.logout_instagram));
				dialog.setDialogEvent(new RemoveAllDialog.DialogEvent() {

					@Override
					public void yes() {
						// Signing out clears token, name, picture URL and user id, then swaps the
						// panels back without leaving the screen.
						MySharedPreferencesEdit.getInstancePublic(MainActivity.this).setTokenID(null);
						MySharedPreferencesEdit.getInstancePublic(MainActivity.this).setUserInstagramName(null);
						MySharedPreferencesEdit.getInstancePublic(MainActivity.this).setUserInstagramLogoUrl(null);
						MySharedPreferencesEdit.getInstancePublic(MainActivity.this).setUserId(null);
				        loginOutLayout.setVisibility(View.INVISIBLE);
						instagramLayout.setVisibility(View.VISIBLE);
						 
						dialog.dismiss();
					}

					@Override
					public void no() {
						dialog.dismiss();
					}
				
				});
				dialog.show();
				
				
			}
		});
        // Runs on every creation of this screen, which is what the launch counter counts.
        inviteRateMe(this, getResources().getString(R.string.str_title_invite), getResources().getString(R.string.str_mes_invite), getResources().getString(R.string.sure));
	}
	private void inviteRateMe(final Context ct,
			String title, String dialogMes,
			String btnConfirmStr){
		final String PREFS_NAME = "rate";
		final String FIELD_LAUNCH_COUNT = "usecount";
		
		
		SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// The count read here is the number of earlier runs, so the prompt appears on the fourth
		// only. Counts 0, 1 and 2 pass, 3 shows it, and after that the stored value is larger.
		int launch_count = settings.getInt(FIELD_LAUNCH_COUNT, 0);
		if(launch_count==3){
			AlertDialog.Builder rateDialog = new AlertDialog.Builder(ct);
			rateDialog.setTitle(title);
			rateDialog.setMessage(dialogMes);
			rateDialog.setPositiveButton(btnConfirmStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					searchInMarket(ct, ct.getPackageName());
				}
			});
			rateDialog.show();
		}
		
		SharedPreferences.Editor editor = settings.edit();
		// Incremented and committed on every run, including the one that shows the prompt.
		editor.putInt(FIELD_LAUNCH_COUNT, launch_count+1).commit();
	}
	
	private void searchInMarket(Context ct, String pkgName) {
		try {
			// First tries the store app by package. If that start throws, the same market URI goes
			// to any app that handles it, and a toast reports when neither works.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
			intent.setPackage("com.android.vending");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ct.startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + pkgName));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ct.startActivity(intent);
			}catch (Exception e1) {
				e1.printStackTrace();
				Toast.makeText(ct, "No app market installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 请求用户的instagram信息(用户名和logo图片)
	 */
	private void getUserInstagramInfo() {
		
		
		// Cached values are shown at once, so the panel is filled before the request answers.
		if(MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getUserInstagramName()!=null&&MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getUserInstagramName().length()>0){
			userNameText.setText(MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getUserInstagramName());
		}			
		if(MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getUserInstagramLogoUrl()!=null&&MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getUserInstagramLogoUrl().length()>0){
			ImageLoader imageLoader = ImageLoaderConstants.imageLoader;
			imageLoader.displayImage(MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getUserInstagramLogoUrl(), userLogoImage,ImageLoaderConstants.image_display_options);
		}		
		RequestParams params = new RequestParams();
		
		params.put("access_token", token);
		FourTeamHttpClient.get("https://api.instagram.com/v1/users/self/", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
					
						// The progress dialog appears only when no user id is stored yet, as on
						// the first sign-in; later refreshes run without it.
						if(MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getUserId()==null||
								MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getUserId().length()==0){
							pDialog.show();
						}
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						MyLog.e("response:"+response);
						try {
							JSONObject data = response.getJSONObject("data");
						    String username, portraitUrl;
							username=  data.getString("username");
							// Name and picture are written and redrawn only when they differ from
							// the cached values; the user id is stored on every parsed success.
							if(!username.equals(MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getUserInstagramName())){
								MySharedPreferencesEdit.getInstancePublic(MainActivity.this).setUserInstagramName(username);
								userNameText.setText(username);
							}
							portraitUrl = data.getString("profile_picture");
							
							if(!portraitUrl.equals(MySharedPreferencesEdit.getInstancePublic(MainActivity.this).getUserInstagramLogoUrl())){
								ImageLoader imageLoader = ImageLoaderConstants.imageLoader;
						    	imageLoader.displayImage(portraitUrl, userLogoImage,ImageLoaderConstants.image_display_options );
								MySharedPreferencesEdit.getInstancePublic(MainActivity.this).setUserInstagramLogoUrl(portraitUrl);
							}
							
							
						String user_id=	data.getString("id");
						MySharedPreferencesEdit.getInstancePublic(MainActivity.this).setUserId(user_id);
						MyLog.e("user id:"+user_id);
						} catch (Exception e) {
							e.printStackTrace();
							}
		                pDialog.dismiss();
		                super.onSuccess(statusCode, response);
					}
					@Override
					public void onFailure(Throwable error) {
						super.onFailure(error);
						pDialog.dismiss();
					}
					
				});
	}

	/**
	 * 选取图片
	 * 
	 * @param view
	 */
	public void choosePhoto(View view) {

		// Unlike checkInstagram, no url extra is passed here.
		Intent intent = new Intent(MainActivity.this, ChooseImageActivity.class);
		startActivity(intent);

	}

	/**
	 * 编辑视频
	 * 
	 * @param view
	 */
	public void toEdit(View view) {

		// The editor's inputs are copied into internal storage before it starts.
		saveInputImgToAppInternalStorage();
		Intent intent = new Intent(MainActivity.this, EditActivity.class);
		startActivity(intent);
	}

	/**
	 * 从res/raw中取出图片声音,然后保存到app内存中
	 */
	private void saveInputImgToAppInternalStorage() {

		Utility mUtility = new Utility(this);
		mUtility.deleteImgFileToAppInternalStorage();

		// Clears earlier copies, then copies the seven raw images img000 to img006. %03d turns 0
		// into img000, and the enum's name is used as extension, giving img000.JPEG.
		for (int i = 0; i <= 6; i++) {

			String imgName = String.format("img%03d", i);
			int imgResId = getResources().getIdentifier(imgName, "raw", getPackageName());
			mUtility.saveImgFileToAppInternalStorage(getResources().openRawResource(imgResId), imgName + "." + Bitmap.CompressFormat.JPEG);
		
		}

		// The music resource and the water resource are both saved through the audio save call, as
		// music.mp3 and water.png.
		int imgResId = getResources().getIdentifier("music", "raw", getPackageName());
		mUtility.saveAudioFileToAppInternalStorage(getResources().openRawResource(imgResId), "music.mp3");
		imgResId = getResources().getIdentifier("water", "raw", getPackageName());
		mUtility.saveAudioFileToAppInternalStorage(getResources().openRawResource(imgResId), "water.png");
	}

	public void checkInstagram(View v) {

		urlList.clear();
		token = MySharedPreferencesEdit.getInstancePublic(this).getTokenID();

		// Only a null token sends the user to sign in. The request carries the stored user id and
		// a count of 200, and ChooseImageActivity reads it from the "url" extra.
		if (token != null) {
			Intent intent = new Intent(this, ChooseImageActivity.class);
			Bundle bundle = new Bundle();
			String url1 = "https://api.instagram.com/v1/users/" +
					MySharedPreferencesEdit.getInstancePublic(this).getUserId() +
					"/media/recent/?client_id=YOUR_INSTAGRAM_CLIENT_ID&count=200";
			MyLog.e("url1:" + url1);
			bundle.putString("url",url1);
			intent.putExtras(bundle);
			startActivity(intent);

		} else {

			Intent intent = new Intent(this, OauthActivity.class);
			// Request code 0 is the case onActivityResult handles.
			startActivityForResult(intent, 0);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		// The result code is not read; the token stored by OauthActivity decides the panels, so a
		// sign-in left without a token keeps the sign-in entry visible.
		case 0:
			token = MySharedPreferencesEdit.getInstancePublic(this).getTokenID();
			if (token != null&&token.length()>0) {
				loginOutLayout.setVisibility(View.VISIBLE);
	        	instagramLayout.setVisibility(View.INVISIBLE);
	        	getUserInstagramInfo();
			}
			else{
	        	loginOutLayout.setVisibility(View.INVISIBLE);
	        	instagramLayout.setVisibility(View.VISIBLE);
	        }
			break;

		
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
   
	
}
