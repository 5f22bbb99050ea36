/*
 * Runs the app's entry flow and then lists the NVR sites a user may open. On creation it launches
 * an intro screen, whose result always leads to a login screen. A successful login starts
 * UserNvrTask, which on a worker thread asks a SOAP service for the user's NVR ids, fetches an
 * installed.xml list, and then asks the service for each id's site details. The resulting
 * SiteNvrInfo objects are sorted by name on the UI thread and appended to mListData, which the
 * adapter shares and displays. mInstalledList is written by the task and read again on item
 * clicks; the list or grid layout choice is kept in preferences and restored at start.
 */
package com.norvivio.hdc.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.duks.suho.R;
import com.norvivio.hdc.SuhoConfig;
import com.norvivio.hdc.common.GridSpacingItemDecoration;
import com.norvivio.hdc.common.RotateProgressDialog;
import com.norvivio.hdc.common.Utils;
import com.norvivio.hdc.data.SiteNvrInfo;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    
    /**
     * Request codes that onActivityResult uses to tell the intro result from the login result; the
     * login code is reused when the user logs out and signs in again.
     */
    private final int REQUEST_INTRO = 11;
    private final int REQUEST_LOGIN = 12;

    /**
     * Request code and permission set for verifyStoragePermissions; both read and write are
     * requested together even though only write is checked.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    
    private MainListAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private GridSpacingItemDecoration mGridSpacingItemDecoration;

    /**
     * Backing list shared with mAdapter. The shown code changes it only on the UI thread,
     * appending in onPostExecute and clearing on logout, and follows each change with
     * notifyDataSetChanged.
     */
    private ArrayList<SiteNvrInfo> mListData;
    /**
     * NVR ids read from installed.xml. It stays null until that file is fetched and has content,
     * and null turns off the installed filter both in UserNvrTask and in item clicks.
     */
    private ArrayList<String> mInstalledList;

    private ImageView iv_list, iv_tile;

    /**
     * Layout modes; the same values are persisted through SuhoConfig.Prefs and passed to the
     * adapter.
     */
    public static final int TYPE_LIST = 0;
    public static final int TYPE_GRID = 1;
    
    /**
     * Starts as TYPE_LIST to match the LinearLayoutManager installed in onCreate, so restoring a
     * saved list type returns early in setListType.
     */
    private int mType = TYPE_LIST;
    
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intro is started before the layout is set; its result, whatever the result code,
        // chains to the login screen in onActivityResult.
        Intent intro = new Intent(this, IntroActivity.class);
        startActivityForResult(intro, REQUEST_INTRO);
        
        setContentView(R.layout.activity_main);
        
        iv_list = findViewById(R.id.iv_list);
        iv_list.setOnClickListener(this);
        iv_tile = findViewById(R.id.iv_tile);
        iv_tile.setOnClickListener(this);
        
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_library).setOnClickListener(this);

        mListData = new ArrayList<>();
        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MainListAdapter(this, mListData);
        mAdapter.setCallback(listCallback);
        mRecyclerView.setAdapter(mAdapter);

        // Applied only after the adapter exists because setListType calls mAdapter.setListType; a
        // saved grid type swaps in the grid manager and spacing.
        int type = SuhoConfig.Prefs.getMainListType(this);
        setListType(type);
        
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any intro result, including a cancelled one, moves on to login.
        if(requestCode == REQUEST_INTRO) {
            Intent login = new Intent(this, LoginActivity.class);
            startActivityForResult(login, REQUEST_LOGIN);
        } else if(requestCode == REQUEST_LOGIN) {
            // Login success loads this user's NVRs; any other result closes the activity,
            // including a login opened after logout. The user id comes from the "user_id" extra
            // and is passed as the task's only argument.
            if(resultCode == RESULT_OK) {

                verifyStoragePermissions(this);

                String userId = data.getStringExtra("user_id");
                // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead
                // of queuing on the default serial executor.
                new UserNvrTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);

            } else {
                finish();
            }
        }
    }
    
    public void onClick(View v) {
        
        switch(v.getId()) {
            case R.id.iv_list:
                setListType(TYPE_LIST);
                break;
            case R.id.iv_tile:
                setListType(TYPE_GRID);
                break;
            case R.id.iv_back:                
                onBackClick();
                break;
            case R.id.iv_library:
                Intent intent = new Intent(this, CaptureListActivity.class);
                startActivity(intent);
                break;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Asks for logout confirmation. Confirming empties the visible list first, then reopens login
     * with "is_back" set under REQUEST_LOGIN. A successful login refills the list through the same
     * path as the first login, and a cancelled one finishes this activity.
     */
    private void onBackClick() {
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("로그아웃 하시겠습니까?");
        
        builder.setPositiveButton("로그아웃", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                
                mListData.clear();
                mAdapter.notifyDataSetChanged();

                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.putExtra("is_back", true);
                startActivityForResult(intent, REQUEST_LOGIN);                
            }            
        });
        
        // Cancelling only closes the dialog and keeps the current list.
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {                
            }
        });
        
        builder.show();
    }

    /**
     * Only the write permission is checked; when it is missing, both storage permissions are
     * requested together. No grant result is waited for, so the NVR load in onActivityResult
     * starts right away.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Request storage permissions when write permission is missing
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }
    
    /**
     * Switches the RecyclerView between one column and a two-column grid, then saves the choice.
     * The early return on an unchanged type means the spacing decoration is added once per switch
     * into grid mode and removed on the way back, so spacing never stacks.
     */
    private void setListType(int type) {
        
        if(mType == type) return;
        
        mType = type;
        
        if(mType == TYPE_LIST) {

            SuhoConfig.Prefs.setMainListType(this, mType);

            mAdapter.setListType(mType);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            if(mGridSpacingItemDecoration != null) mRecyclerView.removeItemDecoration(mGridSpacingItemDecoration);
            
            iv_list.setImageResource(R.drawable.list_icon_s);
            iv_tile.setImageResource(R.drawable.tile_icon_n);
        } else {

            SuhoConfig.Prefs.setMainListType(this, mType);

            mAdapter.setListType(mType);
            mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            // The decoration is built lazily on the first switch to grid, with a span of 2 and 15
            // dp converted to pixels, and the same instance is reused afterwards.
            if(mGridSpacingItemDecoration == null) mGridSpacingItemDecoration = new GridSpacingItemDecoration(2, Utils.getDpToPix(this, 15), false);
            mRecyclerView.addItemDecoration(mGridSpacingItemDecoration);
            
            iv_list.setImageResource(R.drawable.list_icon_n);
            iv_tile.setImageResource(R.drawable.tile_icon_s);
        }
    }
    
    /**
     * Gates item taps on the installed list. When mInstalledList is known and lacks the item's NVR
     * id, a notice dialog is shown instead of opening details. When it is null, for example before
     * installed.xml has been read, every item opens DetailActivity with its id and name.
     */
    private MainListAdapter.Callback listCallback = new MainListAdapter.Callback() {
        @Override
        public void onItemClick(int position, SiteNvrInfo info) {
            if(mInstalledList != null && !mInstalledList.contains(info.getNvrId())) {
                Utils.showDialog(MainActivity.this, "현장카메라를 준비중입니다.");
                return;
            }
            Intent intent = new Intent(MainActivity.this, DetailActivity.class);
            intent.putExtra("nvr_id", info.getNvrId());
            intent.putExtra("nvr_name", info.getName());
            startActivity(intent);
        }
    };
    
    /**
     * Loads the user's sites in the background. onPreExecute and onPostExecute run on the UI
     * thread around doInBackground, showing and dismissing a progress dialog; the result is null
     * when nothing could be loaded.
     */
    public class UserNvrTask extends AsyncTask<String, Void, ArrayList<SiteNvrInfo>> {

        private RotateProgressDialog mDialog;

        /**
         * Orders sites by name with String.compareTo, a case-sensitive ordering by character code.
         */
        private Comparator<SiteNvrInfo> mComparator = new Comparator<SiteNvrInfo>() {
            @Override
            public int compare(SiteNvrInfo info0, SiteNvrInfo info1) {
                return info0.getName().compareTo(info1.getName());
            }
        };
        
        @Override
        protected void onPreExecute() {
            
            mDialog = new RotateProgressDialog(MainActivity.this);
            mDialog.show();
            
        }
        
        @Override
        protected ArrayList<SiteNvrInfo> doInBackground(String... args) {
            
            // One client serves the user query, the installed.xml download and every per-NVR
            // query, and its connection manager is shut down on both return paths below.
            HttpClient httpClient = new DefaultHttpClient();
            
            HttpPost httpPost = new HttpPost(SuhoConfig.Prefs.getSiteServiceUrl(MainActivity.this) + "/WebService/LinkService/SiteCCTV.asmx");
            
            String SOAP_CONTENT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
                                  "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                                + "<soap:Body>\n"
                                + "<GetUserNvrTable xmlns=\"http://tempuri.org/\">\n"
                                + "<strUserAccount>%s</strUserAccount>\n"
                                + "</GetUserNvrTable>\n"
                                + "</soap:Body>\n"
                                + "</soap:Envelope>";
            
            // The user id is entity-escaped before insertion, so characters such as < or & in it
            // cannot alter the envelope structure.
            String content = String.format(SOAP_CONTENT, escapeXml(args[0]));
            
            // Stays null if the first request throws, which skips the per-NVR loop entirely.
            ArrayList<String> nvrList = null;
            
            try {
                
                httpPost.setEntity(new StringEntity(content, "UTF-8"));
                httpPost.addHeader("Content-Type", "text/xml; charset=utf-8");
                httpPost.addHeader("SOAPAction", "http://tempuri.org/GetUserNvrTable");
                HttpResponse response = httpClient.execute(httpPost);
                
                String result = EntityUtils.toString(response.getEntity());
                nvrList = xmlParserNvrUser(result);

                // Runs only if the user query succeeded. An exception here keeps nvrList but
                // leaves mInstalledList as it was, so filtering then uses any earlier value, or
                // none.
                response = httpClient.execute(new HttpGet(SuhoConfig.Prefs.getCctvHostUrl(MainActivity.this) + "/xml/installed.xml"));

                String tmp = EntityUtils.toString(response.getEntity());
                // Drops everything before the first <installed> tag, such as an XML declaration,
                // so parsing starts at that element; without the tag the whole body is parsed.
                if(tmp != null && tmp.contains("<installed>")) {
                    tmp = tmp.substring(tmp.indexOf("<installed>"));
                }
                // A body with no NVRID tags yields an empty list, which filters out every NVR
                // below and makes the task return null; an empty body yields null, which turns
                // filtering off.
                mInstalledList = xmlParserInstalled(tmp);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(nvrList != null && !nvrList.isEmpty()) {

                ArrayList<SiteNvrInfo> list = new ArrayList<>();

                for(String nvr : nvrList) {

                    // Only NVRs listed as installed are queried. For example, user ids [A, B, C]
                    // with installed [B] lead to one GetSiteNvrTable call, for B.
                    if(mInstalledList != null && !mInstalledList.contains(nvr)) {
                        continue;
                    }
                    
                    // Each NVR is fetched on its own, so one failed request or unparsable reply
                    // drops only that site.
                    try {
                        
                        HttpPost post = makePost(SuhoConfig.Prefs.getSiteServiceUrl(MainActivity.this) + "/WebService/LinkService/SiteCCTV.asmx", nvr);
                        HttpResponse response = httpClient.execute(post);
                        String result = EntityUtils.toString(response.getEntity());
                        
                        SiteNvrInfo siteInfo = xmlParserNvrSite(result);
                        if(siteInfo != null) list.add(siteInfo);
                        
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // An empty result is reported as null, the same as a failed load, so onPostExecute
                // leaves the current list untouched.
                if(!list.isEmpty()) {
                    httpClient.getConnectionManager().shutdown();
                    return list;
                }
            }
            httpClient.getConnectionManager().shutdown();

            return null;
        }
        
        @Override
        protected void onPostExecute(ArrayList<SiteNvrInfo> list) {

            // Dismissed whether or not data arrived; a null list leaves the screen as it was, with
            // no message.
            mDialog.dismiss();
            
            if(list != null) {
                Collections.sort(list, mComparator);
                // Appended rather than replaced, which is why logout clears mListData before the
                // next login loads it again.
                mListData.addAll(list);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Builds the SOAP request for one NVR's site details. It uses the same envelope shape as the
     * user query, with the escaped id in strPspid and a matching SOAPAction header.
     */
    private HttpPost makePost(String url, String id) throws UnsupportedEncodingException {
        
        HttpPost httpPost = new HttpPost(url);
        
        String SOAP_CONTENT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
                              "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                            + "<soap:Body>\n"
                            + "<GetSiteNvrTable xmlns=\"http://tempuri.org/\">\n"
                            + "<strPspid>%s</strPspid>\n"
                            + "</GetSiteNvrTable>\n"
                            + "</soap:Body>\n"
                            + "</soap:Envelope>";
        
        String content = String.format(SOAP_CONTENT, escapeXml(id));
        
        httpPost.setEntity(new StringEntity(content, "UTF-8"));
        httpPost.addHeader("Content-Type", "text/xml; charset=utf-8");
        httpPost.addHeader("SOAPAction", "http://tempuri.org/GetSiteNvrTable");
        
        return httpPost;
    }
    
    /**
     * Null stays null; otherwise HTML entity escaping covers the XML special characters <, >, &
     * and both quote marks.
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
    
    /**
     * Collects the text of each nvrId element, in document order, from the GetUserNvrTable reply.
     * Empty input gives an empty list, and a parse error returns whatever was collected before it.
     */
    private ArrayList<String> xmlParserNvrUser(String data) {
        
        ArrayList<String> list = new ArrayList<String>();
        
        String nvrId = null;
        
        if(TextUtils.isEmpty(data)) {
            return list;
        }
        
        try {
            
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(data));
            
            int eventType = parser.getEventType();
            
            while(eventType != XmlPullParser.END_DOCUMENT){
                
                switch(eventType) {
                    case XmlPullParser.START_TAG:
                    {
                        String name = parser.getName();                        
                        if(name.equals("nvrId")) {
                            // nextText reads the element's text and leaves the parser on the
                            // matching end tag.
                            nvrId = parser.nextText();
                            list.add(nvrId);
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                    {
                        
                        break;
                    }
                    case XmlPullParser.END_TAG:
                    {
                        String name = parser.getName();                        
                        if(name.equals("nvrId")) {
                            list.add(nvrId);
                        }
                        
                        break;
                    }
                }
                
                eventType = parser.next();
                
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return list;
    }
    
    /**
     * Same walk as xmlParserNvrUser but matches the upper-case NVRID tag of installed.xml. Unlike
     * that method it returns null for empty input, which callers treat as having no installed
     * filter; a parse error returns the ids read so far.
     */
    private ArrayList<String> xmlParserInstalled(String data) {

        ArrayList<String> list = new ArrayList<String>();

        String nvrId = null;

        if(TextUtils.isEmpty(data)) {
            return null;
        }

        try {

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(data));

            int eventType = parser.getEventType();

            while(eventType != XmlPullParser.END_DOCUMENT){

                switch(eventType) {
                    case XmlPullParser.START_TAG:
                    {
                        String name = parser.getName();
                        if(name.equals("NVRID")) {
                            nvrId = parser.nextText();
                            list.add(nvrId);
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                    {

                        break;
                    }
                    case XmlPullParser.END_TAG:
                    {
                        String name = parser.getName();
                        if(name.equals("nvrId")) {
                            list.add(nvrId);
                        }

                        break;
                    }
                }

                eventType = parser.next();

            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }
    
    /**
     * Builds one SiteNvrInfo from a GetSiteNvrTable reply: a site_nvr_table start tag creates the
     * object and the named tags that follow fill its fields. If the reply holds several tables,
     * each new one replaces the previous, so the last wins; with no table or empty input the
     * result is null and the caller skips the site.
     */
    private SiteNvrInfo xmlParserNvrSite(String data) {
        
        SiteNvrInfo info = null;

        if(TextUtils.isEmpty(data)) {
            return info;
        }
        
        try {
            
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(data));
            
            int eventType = parser.getEventType();
            
            while(eventType != XmlPullParser.END_DOCUMENT){
                
                switch(eventType) {
                    case XmlPullParser.START_TAG:
                    {
                        String name = parser.getName();
                        if(name.equals("site_nvr_table")) {
                            info = new SiteNvrInfo();
                        }
                        if(name.equals("NVRID")) {
                            info.setNvrId(parser.nextText());
                        }
                        if(name.equals("NAME")) {
                            info.setName(parser.nextText());
                        }
                        if(name.equals("ADDRESS")) {
                            info.setAddress(parser.nextText());
                        }
                        if(name.equals("HEAD")) {
                            info.setHead(parser.nextText());
                        }
                        if(name.equals("MANAGER")) {
                            info.setManager(parser.nextText());
                        }
                        if(name.equals("IMAGE")) {
                            info.setImage(parser.nextText());
                        }
                        if(name.equals("DESC")) {
                            info.setDesc(parser.nextText());
                        }
                        if(name.equals("RATE")) {
                            info.setRate(parser.nextText());
                        }
                        if(name.equals("PERIOD_FROM")) {
                            info.setPeriod_from(parser.nextText());
                        }
                        if(name.equals("PERIOD_TO")) {
                            info.setPeriod_to(parser.nextText());
                        }
                        if(name.equals("EXPOENSES")) {
                            info.setExpoenses(parser.nextText());
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                    {
                        break;
                    }
                    case XmlPullParser.END_TAG:
                    {
                        break;
                    }
                }
                
                eventType = parser.next();
                
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return info;
    }
}
