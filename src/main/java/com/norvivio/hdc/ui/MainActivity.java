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
    
    private final int REQUEST_INTRO = 11;
    private final int REQUEST_LOGIN = 12;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    
    private MainListAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private GridSpacingItemDecoration mGridSpacingItemDecoration;

    private ArrayList<SiteNvrInfo> mListData;
    private ArrayList<String> mInstalledList;

    private ImageView iv_list, iv_tile;

    public static final int TYPE_LIST = 0;
    public static final int TYPE_GRID = 1;
    
    private int mType = TYPE_LIST;
    
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intro = new Intent(this, IntroActivity.class);
        startActivityForResult(intro, REQUEST_INTRO);
        
        setContentView(R.layout.activity_main);
        
        iv_list = (ImageView) findViewById(R.id.iv_list);
        iv_list.setOnClickListener(this);
        iv_tile = (ImageView) findViewById(R.id.iv_tile);
        iv_tile.setOnClickListener(this);
        
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_library).setOnClickListener(this);

        mListData = new ArrayList<>();
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MainListAdapter(this, mListData);
        mAdapter.setCallback(listCallback);
        mRecyclerView.setAdapter(mAdapter);

        int type = SuhoConfig.Prefs.getMainListType(this);
        setListType(type);
        
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_INTRO) {
            Intent login = new Intent(this, LoginActivity.class);
            startActivityForResult(login, REQUEST_LOGIN);
        } else if(requestCode == REQUEST_LOGIN) {
            if(resultCode == RESULT_OK) {

                verifyStoragePermissions(this);

                String userId = data.getStringExtra("user_id");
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
        
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {                
            }
        });
        
        builder.show();
    }

    public static void verifyStoragePermissions(Activity activity) {
        // Request storage permissions when write permission is missing
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }
    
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
            if(mGridSpacingItemDecoration == null) mGridSpacingItemDecoration = new GridSpacingItemDecoration(2, Utils.getDpToPix(this, 15), false);
            mRecyclerView.addItemDecoration(mGridSpacingItemDecoration);
            
            iv_list.setImageResource(R.drawable.list_icon_n);
            iv_tile.setImageResource(R.drawable.tile_icon_s);
        }
    }
    
    private MainListAdapter.Callback listCallback = new MainListAdapter.Callback() {
        @Override
        public void onItemClick(int position, SiteNvrInfo info) {
            if(mInstalledList != null && !mInstalledList.contains(info.getNvrId())) {
                Utils.showDialg(MainActivity.this, "현장카메라를 준비중입니다.");
                return;
            }
            Intent intent = new Intent(MainActivity.this, DetailActivity.class);
            intent.putExtra("nvr_id", info.getNvrId());
            intent.putExtra("nvr_name", info.getName());
            startActivity(intent);
        }
    };
    
    public class UserNvrTask extends AsyncTask<String, Void, ArrayList<SiteNvrInfo>> {

        private RotateProgressDialog mDialog;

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
            
            String content = String.format(SOAP_CONTENT, escapeXml(args[0]));
            
            ArrayList<String> nvrList = null;
            
            try {
                
                httpPost.setEntity(new StringEntity(content, "UTF-8"));
                httpPost.addHeader("Content-Type", "text/xml; charset=utf-8");
                httpPost.addHeader("SOAPAction", "http://tempuri.org/GetUserNvrTable");
                HttpResponse response = httpClient.execute(httpPost);
                
                String result = EntityUtils.toString(response.getEntity());
                nvrList = xmlParserNvrUser(result);

                response = httpClient.execute(new HttpGet(SuhoConfig.Prefs.getCctvHostUrl(MainActivity.this) + "/xml/installed.xml"));

                String tmp = EntityUtils.toString(response.getEntity());
                if(tmp != null && tmp.contains("<installed>")) {
                    tmp = tmp.substring(tmp.indexOf("<installed>"));
                }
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

                    if(mInstalledList != null && !mInstalledList.contains(nvr)) {
                        continue;
                    }
                    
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

                if(!list.isEmpty()) {
                    return list;
                }
            }

            return null;
        }
        
        @Override
        protected void onPostExecute(ArrayList<SiteNvrInfo> list) {

            mDialog.dismiss();
            
            if(list != null) {
                Collections.sort(list, mComparator);
                mListData.addAll(list);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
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
    
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
    
    private ArrayList<String> xmlParserNvrUser(String data) {
        
        ArrayList<String> list = new ArrayList<String>();
        
        String nvrId = null;
        
        if(TextUtils.isEmpty(data)) {
            data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
                   "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetUserNvrTableResponse xmlns=\"http://tempuri.org/\"><GetUserNvrTableResult><xs:schema id=\"NewDataSet\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\"><xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\" msdata:UseCurrentLocale=\"true\"><xs:complexType><xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:element name=\"site_nvr_table\"><xs:complexType><xs:sequence><xs:element name=\"userId\" type=\"xs:string\" minOccurs=\"0\" /><xs:element name=\"nvrId\" type=\"xs:string\" minOccurs=\"0\" /><xs:element name=\"userLevel\" type=\"xs:int\" minOccurs=\"0\" /></xs:sequence></xs:complexType></xs:element></xs:choice></xs:complexType></xs:element></xs:schema><diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><NewDataSet xmlns=\"\"><site_nvr_table diffgr:id=\"site_nvr_table1\" msdata:rowOrder=\"0\"><userId>1000001</userId><nvrId>A344</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table2\" msdata:rowOrder=\"1\"><userId>1000001</userId><nvrId>A486</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table3\" msdata:rowOrder=\"2\"><userId>1000001</userId><nvrId>A741</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table4\" msdata:rowOrder=\"3\"><userId>1000001</userId><nvrId>A830</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table5\" msdata:rowOrder=\"4\"><userId>1000001</userId><nvrId>B008</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table6\" msdata:rowOrder=\"5\"><userId>1000001</userId><nvrId>B009</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table7\" msdata:rowOrder=\"6\"><userId>1000001</userId><nvrId>B011</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table8\" msdata:rowOrder=\"7\"><userId>1000001</userId><nvrId>B012</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table9\" msdata:rowOrder=\"8\"><userId>1000001</userId><nvrId>B013</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table10\" msdata:rowOrder=\"9\"><userId>1000001</userId><nvrId>B014</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table11\" msdata:rowOrder=\"10\"><userId>1000001</userId><nvrId>C007</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table12\" msdata:rowOrder=\"11\"><userId>1000001</userId><nvrId>C012</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table13\" msdata:rowOrder=\"12\"><userId>1000001</userId><nvrId>C013</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table14\" msdata:rowOrder=\"13\"><userId>1000001</userId><nvrId>C014</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table15\" msdata:rowOrder=\"14\"><userId>1000001</userId><nvrId>C015</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table16\" msdata:rowOrder=\"15\"><userId>1000001</userId><nvrId>C016</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table17\" msdata:rowOrder=\"16\"><userId>1000001</userId><nvrId>C017</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table18\" msdata:rowOrder=\"17\"><userId>1000001</userId><nvrId>C019</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table19\" msdata:rowOrder=\"18\"><userId>1000001</userId><nvrId>C020</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table20\" msdata:rowOrder=\"19\"><userId>1000001</userId><nvrId>C021</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table21\" msdata:rowOrder=\"20\"><userId>1000001</userId><nvrId>D002</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table22\" msdata:rowOrder=\"21\"><userId>1000001</userId><nvrId>D003</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table23\" msdata:rowOrder=\"22\"><userId>1000001</userId><nvrId>D004</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table24\" msdata:rowOrder=\"23\"><userId>1000001</userId><nvrId>D005</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table25\" msdata:rowOrder=\"24\"><userId>1000001</userId><nvrId>D006</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table26\" msdata:rowOrder=\"25\"><userId>1000001</userId><nvrId>D007</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table27\" msdata:rowOrder=\"26\"><userId>1000001</userId><nvrId>D009</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table28\" msdata:rowOrder=\"27\"><userId>1000001</userId><nvrId>D011</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table29\" msdata:rowOrder=\"28\"><userId>1000001</userId><nvrId>D012</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table30\" msdata:rowOrder=\"29\"><userId>1000001</userId><nvrId>D014</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table31\" msdata:rowOrder=\"30\"><userId>1000001</userId><nvrId>E003</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table32\" msdata:rowOrder=\"31\"><userId>1000001</userId><nvrId>E005</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table33\" msdata:rowOrder=\"32\"><userId>1000001</userId><nvrId>G001</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table34\" msdata:rowOrder=\"33\"><userId>1000001</userId><nvrId>H003</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table35\" msdata:rowOrder=\"34\"><userId>1000001</userId><nvrId>I003</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table36\" msdata:rowOrder=\"35\"><userId>1000001</userId><nvrId>I005</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table37\" msdata:rowOrder=\"36\"><userId>1000001</userId><nvrId>I012</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table38\" msdata:rowOrder=\"37\"><userId>1000001</userId><nvrId>Q196</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table39\" msdata:rowOrder=\"38\"><userId>1000001</userId><nvrId>Q200</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table40\" msdata:rowOrder=\"39\"><userId>1000001</userId><nvrId>Q268</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table41\" msdata:rowOrder=\"40\"><userId>1000001</userId><nvrId>Q293</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table42\" msdata:rowOrder=\"41\"><userId>1000001</userId><nvrId>Q326</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table43\" msdata:rowOrder=\"42\"><userId>1000001</userId><nvrId>Q335</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table44\" msdata:rowOrder=\"43\"><userId>1000001</userId><nvrId>Q336</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table45\" msdata:rowOrder=\"44\"><userId>1000001</userId><nvrId>Q346</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table46\" msdata:rowOrder=\"45\"><userId>1000001</userId><nvrId>Q350</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table47\" msdata:rowOrder=\"46\"><userId>1000001</userId><nvrId>R005</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table48\" msdata:rowOrder=\"47\"><userId>1000001</userId><nvrId>R010</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table49\" msdata:rowOrder=\"48\"><userId>1000001</userId><nvrId>R011</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table50\" msdata:rowOrder=\"49\"><userId>1000001</userId><nvrId>R013</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table51\" msdata:rowOrder=\"50\"><userId>1000001</userId><nvrId>R014</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table52\" msdata:rowOrder=\"51\"><userId>1000001</userId><nvrId>T001</nvrId><userLevel>3</userLevel></site_nvr_table><site_nvr_table diffgr:id=\"site_nvr_table53\" msdata:rowOrder=\"52\"><userId>1000001</userId><nvrId>X006</nvrId><userLevel>3</userLevel></site_nvr_table></NewDataSet></diffgr:diffgram></GetUserNvrTableResult></GetUserNvrTableResponse></soap:Body></soap:Envelope>";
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
    
    private ArrayList<String> xmlParserInstalled(String data) {

        ArrayList<String> list = new ArrayList<String>();

        String nvrId = null;

        if(TextUtils.isEmpty(data)) {
            data = null;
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
    
    private SiteNvrInfo xmlParserNvrSite(String data) {
        
        SiteNvrInfo info = null;

        if(TextUtils.isEmpty(data)) {
            data =  "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
                    "<soap:Envelope\n" + 
                    "\txmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" + 
                    "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + 
                    "\txmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" + 
                    "\t<soap:Body>\n" + 
                    "\t\t<GetSiteNvrTableResponse\n" + 
                    "\t\t\txmlns=\"http://tempuri.org/\">\n" + 
                    "\t\t\t<GetSiteNvrTableResult>\n" + 
                    "\t\t\t\t<xs:schema id=\"NewDataSet\"\n" + 
                    "\t\t\t\t\txmlns=\"\"\n" + 
                    "\t\t\t\t\txmlns:xs=\"http://www.w3.org/2001/XMLSchema\"\n" + 
                    "\t\t\t\t\txmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\">\n" + 
                    "\t\t\t\t\t<xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\" msdata:UseCurrentLocale=\"true\">\n" + 
                    "\t\t\t\t\t\t<xs:complexType>\n" + 
                    "\t\t\t\t\t\t\t<xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">\n" + 
                    "\t\t\t\t\t\t\t\t<xs:element name=\"site_nvr_table\">\n" + 
                    "\t\t\t\t\t\t\t\t\t<xs:complexType>\n" + 
                    "\t\t\t\t\t\t\t\t\t\t<xs:sequence>\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"NVRID\" type=\"xs:string\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"NAME\" type=\"xs:string\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"ADDRESS\" type=\"xs:string\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"HEAD\" type=\"xs:string\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"MANAGER\" type=\"xs:string\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"IMAGE\" type=\"xs:string\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"DESC\" type=\"xs:string\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"RATE\" type=\"xs:decimal\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"PERIOD_FROM\" type=\"xs:string\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"PERIOD_TO\" type=\"xs:string\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t\t<xs:element name=\"EXPOENSES\" type=\"xs:decimal\" minOccurs=\"0\" />\n" + 
                    "\t\t\t\t\t\t\t\t\t\t</xs:sequence>\n" + 
                    "\t\t\t\t\t\t\t\t\t</xs:complexType>\n" + 
                    "\t\t\t\t\t\t\t\t</xs:element>\n" + 
                    "\t\t\t\t\t\t\t</xs:choice>\n" + 
                    "\t\t\t\t\t\t</xs:complexType>\n" + 
                    "\t\t\t\t\t</xs:element>\n" + 
                    "\t\t\t\t</xs:schema>\n" + 
                    "\t\t\t\t<diffgr:diffgram\n" + 
                    "\t\t\t\t\txmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\"\n" + 
                    "\t\t\t\t\txmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">\n" + 
                    "\t\t\t\t\t<NewDataSet\n" + 
                    "\t\t\t\t\t\txmlns=\"\">\n" + 
                    "\t\t\t\t\t\t<site_nvr_table diffgr:id=\"site_nvr_table1\" msdata:rowOrder=\"0\">\n" + 
                    "\t\t\t\t\t\t\t<NVRID>C015</NVRID>\n" + 
                    "\t\t\t\t\t\t\t<NAME>예시현장</NAME>\n" + 
                    "\t\t\t\t\t\t\t<ADDRESS>예시도 가상시 샘플읍 예시지구 A-1블록  </ADDRESS>\n" + 
                    "\t\t\t\t\t\t\t<HEAD>홍길동 부장(갑)</HEAD>\n" + 
                    "\t\t\t\t\t\t\t<MANAGER>없음</MANAGER>\n" + 
                    "\t\t\t\t\t\t\t<IMAGE>http://safety.example/ajax/reportView?tossdata={\"select\":[{\"attid\":\"244de022-bc1d-4eab-8f57-a4813ca3d516\",\"seq\":1}]}</IMAGE>\n" + 
                    "\t\t\t\t\t\t\t<DESC>{ \"DESC1_NM\" : \"규모\",     \"DESC1_VAL\" : \"5개동 467세대\", \"DESC2_NM\" : \"층수\",     \"DESC2_VAL\" : \"지하1층 ~ 지상 22~29층\", \"DESC3_NM\" : \"대지면적\", \"DESC3_VAL\" : \"32479.0000㎡ (9824.89750000평)\", \"DESC4_NM\" : \"건축면적\", \"DESC4_VAL\" : \"5184.6800㎡ (1568.36570000평)\", \"DESC5_NM\" : \"연면적\",   \"DESC5_VAL\" : \"78660.4700㎡ (23794.79220000평)\"}</DESC>\n" + 
                    "\t\t\t\t\t\t\t<RATE>95.20</RATE>\n" + 
                    "\t\t\t\t\t\t\t<PERIOD_FROM>2015/10/01</PERIOD_FROM>\n" + 
                    "\t\t\t\t\t\t\t<PERIOD_TO>2017/12/31</PERIOD_TO>\n" + 
                    "\t\t\t\t\t\t\t<EXPOENSES>86958000000</EXPOENSES>\n" + 
                    "\t\t\t\t\t\t</site_nvr_table>\n" + 
                    "\t\t\t\t\t</NewDataSet>\n" + 
                    "\t\t\t\t</diffgr:diffgram>\n" + 
                    "\t\t\t</GetSiteNvrTableResult>\n" + 
                    "\t\t</GetSiteNvrTableResponse>\n" + 
                    "\t</soap:Body>\n" + 
                    "</soap:Envelope>";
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
                        parser.getName().equals("nvrId");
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
