package com.norvivio.hdc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 프로젝트 공통 설정값 처리를 정의한다.<br/>
 */
public class SuhoConfig {

	///////////////////////////////////////////////////////////////
	// Public Constants
	///////////////////////////////////////////////////////////////

	/** Capture 저장 파일 삭제 */
	public static final String ACTION_DELETE_CAPTUREINFO = "com.duks.suho.ACTION_DELETE_CAPTUREINFO";

	///////////////////////////////////////////////////////////////
	// Inner Classes
	///////////////////////////////////////////////////////////////

	/**
	 * 공통 SharedPreferences 처리를 정의한다.<br/>
	 *  - SharedPreferences 공통 사용 키값은 여기서 관리한다.
	 */
	public static final class Prefs {
		///////////////////////////////////////////////////////////////
		// Private Constants
		///////////////////////////////////////////////////////////////

		/** Preference Key - 사용자ID */
		private static final String KEY_LOGIN_ID = "KEY_LOGIN_ID";

		/** Preference Key - 사용자비밀번호 */
		private static final String KEY_LOGIN_PWD = "KEY_LOGIN_PWD";

		/** Preference Key - 메인 리스트 형태 */
		private static final String KEY_MAINLIST_TYPE = "KEY_MAINLIST_TYPE";

		/** Preference Key - 현장 웹서비스 주소 */
		private static final String KEY_SITE_SERVICE_URL = "KEY_SITE_SERVICE_URL";

		/** Preference Key - CCTV 정보(xml) 서버 주소 */
		private static final String KEY_CCTV_HOST_URL = "KEY_CCTV_HOST_URL";

		/** Preference Key - 현장 이미지 서버 주소 */
		private static final String KEY_IMAGE_HOST_URL = "KEY_IMAGE_HOST_URL";

		/** Preference Key - PTZ 중계 서버 호스트 */
		private static final String KEY_PTZ_RELAY_HOST = "KEY_PTZ_RELAY_HOST";

		///////////////////////////////////////////////////////////////
		// Private Static Methods
		///////////////////////////////////////////////////////////////

		/**
		 * SharedPreferences 값 가져오기
		 * @param context context
		 * @return 패키지명으로 된 SharedPreferences
		 */
		@SuppressLint({ "InlinedApi", "WorldReadableFiles" })
		@SuppressWarnings("deprecation")
		private static SharedPreferences get(Context context) {
			int mode;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mode = Context.MODE_MULTI_PROCESS;
			else
				mode = Context.MODE_PRIVATE;
			return context.getSharedPreferences(context.getPackageName(), mode);
		}

		///////////////////////////////////////////////////////////////
		// Public Static Methods
		///////////////////////////////////////////////////////////////

		/**
		 *	SharedPreferences 삭제
		 *
		 * @param	context context
		 */
		@SuppressLint("WorldReadableFiles")
		@SuppressWarnings("deprecation")
		public static void clearPref(Context context) {
			int mode;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mode = Context.MODE_MULTI_PROCESS;
			else
				mode = Context.MODE_PRIVATE;
			SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), mode);
			SharedPreferences.Editor e = sp.edit();
			e.clear();
			e.commit();
		}

		/**
		 * 사용자id를 설정한다.
		 * @param context context
		 * @param userid 사용자id
		 */
		public static void setUserId(Context context, String userid) {
			// 값 설정
			SharedPreferences.Editor editor = get(context).edit();
			editor.putString(KEY_LOGIN_ID, userid);
			editor.commit();
		}

		/**
		 * 사용자id를 얻는다.
		 * @param context context
		 * @return 사용자 id
		 */
		public static String getUserId(Context context) {
			return get(context).getString(KEY_LOGIN_ID, "");
		}

		/**
		 * 사용자비밀번호를 설정한다.
		 * @param pwd 설정하고자 하는 사용자비밀번호
		 * @param context context
		 */
		public static void setUserPwd(Context context, String pwd) {
			// 값 설정
			SharedPreferences.Editor editor = get(context).edit();
			editor.putString(KEY_LOGIN_PWD, pwd);
			editor.commit();
		}

		/**
		 * 사용자비밀번호를 얻는다.
		 * @param context context
		 * @return 사용자 비밀번호
		 */
		public static String getUserPwd(Context context) {
			return get(context).getString(KEY_LOGIN_PWD, "");
		}

		/**
		 * 메인 리스트 형태.
		 * @param context context
		 * @param listType type
		 */
		public static void setMainListType(Context context, int listType) {
			// 값 설정
			SharedPreferences.Editor editor = get(context).edit();
			editor.putInt(KEY_MAINLIST_TYPE, listType);
			editor.commit();
		}

		/**
		 * 메인 리스트 형태.
		 * @param context context
		 * @return 리스트 형태 (기본값 0)
		 */
		public static int getMainListType(Context context) {
			return get(context).getInt(KEY_MAINLIST_TYPE, 0);
		}

		/**
		 * 현장 웹서비스 주소 (로그인, 현장 목록).
		 * @param context context
		 * @return 주소 (기본값 http://203.0.113.10:9877)
		 */
		public static String getSiteServiceUrl(Context context) {
			return get(context).getString(KEY_SITE_SERVICE_URL, "http://203.0.113.10:9877");
		}

		public static void setSiteServiceUrl(Context context, String url) {
			get(context).edit().putString(KEY_SITE_SERVICE_URL, url).commit();
		}

		/**
		 * CCTV 정보(xml) 서버 주소.
		 * @param context context
		 * @return 주소 (기본값 http://cctv.example)
		 */
		public static String getCctvHostUrl(Context context) {
			return get(context).getString(KEY_CCTV_HOST_URL, "http://cctv.example");
		}

		public static void setCctvHostUrl(Context context, String url) {
			get(context).edit().putString(KEY_CCTV_HOST_URL, url).commit();
		}

		/**
		 * 현장 이미지 서버 주소.
		 * @param context context
		 * @return 주소 (기본값 http://camera-host.example)
		 */
		public static String getImageHostUrl(Context context) {
			return get(context).getString(KEY_IMAGE_HOST_URL, "http://camera-host.example");
		}

		public static void setImageHostUrl(Context context, String url) {
			get(context).edit().putString(KEY_IMAGE_HOST_URL, url).commit();
		}

		/**
		 * PTZ 중계 서버 호스트 (포트는 19861).
		 * @param context context
		 * @return 호스트 (기본값 ptz-relay.example)
		 */
		public static String getPtzRelayHost(Context context) {
			return get(context).getString(KEY_PTZ_RELAY_HOST, "ptz-relay.example");
		}

		public static void setPtzRelayHost(Context context, String host) {
			get(context).edit().putString(KEY_PTZ_RELAY_HOST, host).commit();
		}
	}

}
