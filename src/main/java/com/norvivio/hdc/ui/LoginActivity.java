/*
 * Signs the user in against the site service. Credentials come from the form or, at launch, from
 * saved preferences, and LoginTask sends them in a GET request on a background thread. The XML
 * reply is scanned for a result code and message, which onPostExecute checks on the main thread.
 * Code 1000 counts as success: the id and password are saved or cleared according to their check
 * boxes, the user id is returned to a matching caller, and the screen closes. Any other outcome,
 * including a network failure, shows a message dialog.
 */
package com.norvivio.hdc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.duks.suho.R;
import com.norvivio.hdc.SuhoConfig;
import com.norvivio.hdc.common.RotateProgressDialog;
import com.norvivio.hdc.common.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText et_id;
    private EditText et_pwd;
    private CheckBox cb_save_id, cb_save_pwd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        et_id = findViewById(R.id.et_id);
        et_pwd = findViewById(R.id.et_pwd);

        cb_save_id = findViewById(R.id.cb_save_id);
        cb_save_pwd = findViewById(R.id.cb_save_pwd);

        // Saved values fill the form and tick the matching boxes. An empty string counts as not
        // saved, which is how an unchecked box is stored after a successful login.
        String id = SuhoConfig.Prefs.getUserId(this);
        String pwd = SuhoConfig.Prefs.getUserPwd(this);
        if (!TextUtils.isEmpty(id)) {
            cb_save_id.setChecked(true);
            et_id.setText(id);
        }
        if (!TextUtils.isEmpty(pwd)) {
            cb_save_pwd.setChecked(true);
            et_pwd.setText(pwd);
        }

        // Auto-login runs only when both values are saved and the caller did not pass is_back as
        // true.
        if (!getIntent().getBooleanExtra("is_back", false) && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(pwd)) {
            new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id, pwd);
        }

        findViewById(R.id.tv_login).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        String id, pwd;
        switch (v.getId()) {
            case R.id.tv_login:
                id = et_id.getText().toString();
                pwd = et_pwd.getText().toString();
                // Both fields must be non-empty before a request starts, and each missing field
                // gets its own dialog.
                if (TextUtils.isEmpty(id)) {
                    Utils.showDialog(this, "아이디를 입력해 주세요.");
                } else if (TextUtils.isEmpty(pwd)) {
                    Utils.showDialog(this, "비밀번호를 입력해 주세요.");
                } else {
                    new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id, pwd);
                }
                break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<String, Integer, Void> {
        private RotateProgressDialog mDialog;
        private String mResultCode, mResultMessage;

        @Override
        protected void onPreExecute() {
            // The dialog shown here is dismissed in onPostExecute whatever the outcome.
            mDialog = new RotateProgressDialog(LoginActivity.this);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            HttpClient httpClient = new DefaultHttpClient();

            try {
                // The id and password are URL-encoded as UTF-8 and appended as query parameters to
                // the service URL from preferences.
                String url = SuhoConfig.Prefs.getSiteServiceUrl(LoginActivity.this) + "/SiteCCTVAuthCheck.aspx?id=" + URLEncoder.encode(strings[0], "UTF-8")
                        + "&pwd=" + URLEncoder.encode(strings[1], "UTF-8");
                HttpGet httpGet = new HttpGet(url);
                SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
                SocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                // Registers the https scheme on port 9443 with the default SSL socket factory, so
                // an https URL without an explicit port connects to 9443.
                registry.register(new Scheme("https", socketFactory, 9443));
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                String str = EntityUtils.toString(entity);
                // Parsing stores the code and message on the task fields that onPostExecute reads.
                xmlParser(str);

            } catch (UnsupportedEncodingException e) {
                // Failures are only logged. The result fields stay as they were, null if nothing
                // was parsed, so onPostExecute takes the error branch.
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The connection manager is shut down after success and after every caught failure.
            httpClient.getConnectionManager().shutdown();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mDialog.dismiss();

            // Only the exact string 1000 means success; a null code from a failed request falls to
            // the else branch.
            if ("1000".equals(mResultCode)) {
                // Saves the values currently in the fields, which on auto-login are the ones
                // loaded from preferences. An unchecked box stores an empty string, so the next
                // start neither fills that field nor auto-logs in.
                if (cb_save_id.isChecked()) {
                    SuhoConfig.Prefs.setUserId(LoginActivity.this, et_id.getText().toString());
                } else {
                    SuhoConfig.Prefs.setUserId(LoginActivity.this, "");
                }

                if (cb_save_pwd.isChecked()) {
                    SuhoConfig.Prefs.setUserPwd(LoginActivity.this, et_pwd.getText().toString());
                } else {
                    SuhoConfig.Prefs.setUserPwd(LoginActivity.this, "");
                }

                // The id is returned through setResult only when this activity was started for a
                // result by the package named here; otherwise the screen just finishes.
                if (getCallingActivity() != null
                        && getCallingActivity().getPackageName().equals("com.duks.suho")) {
                    Intent intent = getIntent();
                    intent.putExtra("user_id", et_id.getText().toString());
                    setResult(RESULT_OK, intent);
                }
                finish();

            } else {
                // When the server gave no message, as after a network or parse failure, a
                // connection hint is shown instead.
                if (TextUtils.isEmpty(mResultMessage)) {
                    mResultMessage = "인터넷 연결을 확인해주세요.";
                }
                Utils.showDialog(LoginActivity.this, mResultMessage);
            }
        }

        /**
         * Walks the XML pull events until END_DOCUMENT and copies the text of each result and
         * resultMessage tag; if a tag repeats, the last one wins. Empty input is skipped without
         * touching the fields.
         */
        private String xmlParser(String res) {
            if (TextUtils.isEmpty(res)) return null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(res));
                int eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tag_name = xpp.getName();
                            if (tag_name.equals("result")) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the next() call below moves past that end tag.
                                mResultCode = xpp.nextText();
                            }
                            if (tag_name.equals("resultMessage")) {
                                mResultMessage = xpp.nextText();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            break;
                    }

                    eventType = xpp.next();
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
