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
	}

}
