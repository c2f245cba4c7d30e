/*
 * Shows the recommended apps for one app id and refreshes the list as packages change. onCreate
 * works out the id and registers the package receiver when the recommend service is not running.
 * It then either shows the cached list from Constants.listCategorys or fetches it in
 * AppListAsyncTask. Both paths end in a handler message: 1 builds the adapter from the cache, 2
 * shows a failure toast. The static instance lets other code reach the live screen to call the
 * install, uninstall and replace refreshes and refreshListData.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quararex.inote.R;
import com.quararex.sdw.woa.recommend.api.RecommendAPI;
import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.net2.ProtocalProxy;
import com.quararex.sdw.woa.recommend.receiver.PackageInfoReceiver;
import com.quararex.sdw.woa.recommend.stat.StatAgent;
import com.quararex.sdw.woa.recommend.util.Constants;
import com.quararex.sdw.woa.recommend.view.SoftWareListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐软件列表显示Activity
 * 
 * 设计说明：应用安装、卸载、替换后刷新listView的数据.
 */
public class PublicSoftWareListActivity extends Activity implements View.OnClickListener {

    /** 当前Activity的句柄 */
    public static PublicSoftWareListActivity instance = null;
    /** 当前应用的标记信息 */
    private String mTag = "0";
    /** 列表显示控件 */
    private ListView softlist;
    /** 适配器 */
    private SoftWareListAdapter softadapter;
    /** 进度显示实例 */
    private LinearLayout loading;
    /** 异步任务接口 */
    private AppListAsyncTask appListAsyncTask = null;
    /** 实现接收到异步消息后的功能处理 */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) { //判断消息的参数
                case 1: //获取数据成功
                    loading.setVisibility(View.GONE);
                    // The adapter always reads the list from the cache again, so after a fetch it
                    // shows whatever the request left under this id.
                    softadapter = new SoftWareListAdapter(mTag, PublicSoftWareListActivity.this, 
                            Constants.listCategorys.get(""+mTag));
                    softlist.setAdapter(softadapter);
                    break;
                case 2: //获取数据异常
                    Toast.makeText(PublicSoftWareListActivity.this, R.string.rc_getdata_fail, Toast.LENGTH_LONG).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //建立instance的句柄
        instance = this;
        //将标题栏隐掉，注意，必须放在setContentView前
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //表框架布局
        setContentView(R.layout.sdw_recommend_publicsoftlist_main);
        //推荐服务未启动时注册安装包广播
        if (!RecommendAPI.isStart()) {
            PackageInfoReceiver.registerReceiver(this, null);
        }
        
        // The id comes from preferences first. Only when none is stored does the appID extra, or
        // "0" without one, apply, and that value is saved so later launches keep it even when
        // given a different extra.
        SharedPreferences pref = this.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
        mTag = pref.getString("recommend_self_app_id", "");
        if(mTag.equals("")){
            mTag = getIntent().getStringExtra("appID");
            if(mTag==null)
                mTag = "0";
            pref.edit().putString("recommend_self_app_id", mTag).commit();
        }
        
        Constants.loadProperties(this);
        
        //进度显示
        loading = (LinearLayout) findViewById(R.id.loading);
        // The loading view stays visible until message 1 hides it.
        loading.setVisibility(View.VISIBLE);
        //返回回退
        Button backbutton = (Button) findViewById(R.id.back);
        backbutton.setOnClickListener(this);
        //判断当前是否有数据
        ArrayList<SoftWare> softs = Constants.listCategorys.get(""+mTag);
        //初始化list列表的适配器
        softlist = (ListView) findViewById(R.id.softlist);
        // Only SoftWare items open the detail screen, which receives the app id, this screen's id
        // and the app name.
        softlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = parent.getAdapter().getItem(position);
                if (obj instanceof SoftWare) {
                    SoftWare ms = (SoftWare) obj;
                    Intent intent = new Intent(PublicSoftWareListActivity.this, SoftWareDetailActivity.class);
                    intent.putExtra("appid", ms.getAppid());
                    intent.putExtra("tag", mTag);
                    intent.putExtra("title", ms.getAppName());
                    startActivity(intent);
                }
            }
        });
        //如果当前缓冲中没有数据,启动异步任务获取
        if (softs == null || softs.size() == 0) {
            appListAsyncTask = new AppListAsyncTask();
            appListAsyncTask.execute(new Context[] { this });
        } else { 
            //返回成功发消息
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
        //数据采集统计 进入当前Activity
        StatAgent.onEvent(getApplicationContext(),"into_listActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: //返回
                finish();
                break;
        }
    }

    /** 应用安装后刷新界面 */
    public void onInstalled() {
        if (softadapter != null)
            softadapter.refresh();
    }

    public void onUninstalled() {
        if (softadapter != null)
            softadapter.refresh();
    }

    public void onReplaced() {
        if (softadapter != null)
            softadapter.refresh();
    }

    @Override
    protected void onDestroy() {
        //销毁instance的句柄
        super.onDestroy();
        // Clears the static reference only if it still points here, so destroying an older
        // instance does not drop a newer one.
        if (instance == this)
            instance = null;
        //取消注册广播
        if (!RecommendAPI.isStart()) {
            PackageInfoReceiver.unregisterReceiver(this, null);
        }
        //取消异步任务
        if (this.appListAsyncTask != null && !this.appListAsyncTask.isCancelled())
            this.appListAsyncTask.cancel(true);
    }

    /** 刷新界面 */
    public void refreshListData(List<SoftWare> list) {
        if (softadapter != null)
            softadapter.setData(list);
    }

    /* **********************************************************************************
     * 私有异步访问类
     */
    private final class AppListAsyncTask extends AsyncTask<Context, Integer, Integer> {

        @Override
        protected Integer doInBackground(Context... params) {
            Context context = params[0];
            int result = ProtocalProxy.getAppListReq(context, false);
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Message msg = new Message();
            // Any nonzero result from the request counts as failure.
            if (result == 0) {
                msg.what = 1;
            } else {
                msg.what = 2;
            }
            handler.sendMessage(msg);
        }

    }

}
