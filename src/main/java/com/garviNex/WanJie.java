/*
 * Gates entry to LaunchActivity behind an activation code that a remote server checks. onCreate
 * builds the screen from an asset XML layout, derives a device id, and, if an earlier success
 * saved a code, sends that code at once; otherwise the user types one and taps the activate
 * button. sendPost posts on a new thread and answers through HttpListener; a reply without "Error"
 * counts as success, which starts LaunchActivity and finishes this screen. The static fields share
 * views and the device id between onCreate, the callbacks and sendPost, so devicenum must be set
 * before any sendPost call.
 */
package com.garviNex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.i4.mobile.ui.activity.LaunchActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WanJie extends Activity {
    /**
     * Set once in onCreate and read by sendPost's worker thread as the c5 parameter.
     */
    public static String devicenum;
    public static Button jihuo,goumai;
    public static TextView tx,kami,lianxi;
    /**
     * When empty, onCreate hides the buy button, so its click handler only runs when an address is
     * set here.
     */
    public static String Urls="";//这里可以设置购买网址

    /**
     * Returns the uppercase hex MD5 of the string's default-charset bytes, or "" if MD5 is
     * unavailable.
     */
    public static String getMD5(String message) {
        String md5str = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(message.getBytes());
            byte[] byteArray = digest.digest();

            StringBuffer md5StrBuff = new StringBuffer();

            for (int i = 0; i < byteArray.length; i++) {
                // Pads single-digit bytes so every byte gives two characters: 0x0A gives "a",
                // stored as "0a", then uppercased to "0A", keeping 16 bytes at 32 characters.
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                } else {
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
                }
            }
            md5str = md5StrBuff.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5str;
    }

    /**
     * Returns immediately; the listener is called on the worker thread, not the UI thread, with
     * onFinish or onError, and is skipped if null.
     */
    public static void sendPost(final String jihuoma,final HttpListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL("http://auth.example/api.php");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    // Each limit is 3000 ms; exceeding either throws, and the catch routes that to
                    // onError.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    //需要发送的参数
                    String msg = "c7=11&name=zdy_login&c1=10002&c2="+jihuoma+"&c5="+devicenum+"&c4=1.0&";

                    // Closing the writer flushes the form body before the response is read.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                    writer.write(msg);
                    writer.close();

                    // 通过连接对象获取一个输入流，向远程读取
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // Lines are joined with no separator, so the "Error" check sees one string.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    //成功时执行
                    if (listener != null) {
                        // 回调onFinish()方法
                        listener.onFinish(response.toString());
                    }
                } catch (Exception e) {
                    //失败时执行
                    if (listener != null) {
                        // 回调onError()方法
                        listener.onError(e);
                    }
                } finally {
                    // Runs after both success and failure, releasing the connection either way.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AssetManager as = getResources().getAssets();
        View view=null;
        try {
            XmlResourceParser parser = as.openXmlResourceParser("assets/piliang.xml");
            view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(parser, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContentView(view);
        // Built once and reused by both success paths.
        final Intent startIn=new Intent(WanJie.this, LaunchActivity.class);
        // Views are found by tag because the layout is inflated from an asset parser, not from
        // generated resource ids.
        tx=view.findViewWithTag("tv");
        kami=view.findViewWithTag("kami");
        kami.setText("卡密:");
        lianxi=view.findViewWithTag("lianxi");
        lianxi.setText("欢迎使用");
        jihuo=view.findViewWithTag("login");
        jihuo.setText("激活");
        goumai=view.findViewWithTag("goumai");
        goumai.setText("购买");
        if(Urls.isEmpty()) {
            goumai.setVisibility(View.GONE);
        }

        // Device id is the MD5 of the radio version joined to ANDROID_ID; a null radio version
        // becomes the text "null" in the concatenation.
        devicenum = getMD5(Build.getRadioVersion() + Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        SharedPreferences pref =getSharedPreferences("ispass", MODE_PRIVATE);
        // The "" default means no code was saved, so the automatic check is skipped.
        final String code=pref.getString("pass","");
        if(!code.isEmpty()) {
            sendPost(code, new HttpListener() {
                @Override
                public void onFinish(String response) {
                    // Success is judged only by the absence of "Error" anywhere in the reply text.
                    if(!response.contains("Error")) {
                        // This callback runs on sendPost's worker thread; prepare gives it a
                        // Looper so the Toast can be created there, and loop() then keeps that
                        // thread waiting for messages.
                        Looper.prepare();
                        toastext(response);
                        startActivity(startIn);
                        finish();
                        Looper.loop();
                    }else {
                        Looper.prepare();
                        toastext(response);
                        // Puts the rejected saved code back in the input field so the user can
                        // edit or resend it.
                        setTexts(code);
                        Looper.loop();
                    }
                }

                @Override
                public void onError(Exception e) {
                    Looper.prepare();
                    toastext("验证失败或网络连接失败！");
                    setTexts(code);
                    Looper.loop();
                }
            });
        }

        jihuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming means whitespace-only input counts as empty and gets the length
                // message.
                final String jhm=tx.getText().toString().trim();
                if(!jhm.isEmpty()) {
                    sendPost(jhm, new HttpListener() {
                        @Override
                        public void onFinish(String response) {
                            if (!response.contains("Error")) {
                                Looper.prepare();
                                toastext(response);
                                // The code is stored only after the server accepts it; commit
                                // writes synchronously, so the next launch checks it
                                // automatically.
                                SharedPreferences.Editor editor = getSharedPreferences("ispass", MODE_PRIVATE).edit();
                                editor.putString("pass",jhm);
                                editor.commit();
                                startActivity(startIn);
                                finish();
                                Looper.loop();
                            } else {
                                Looper.prepare();
                                toastext(response);
                                Looper.loop();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Looper.prepare();
                            toastext("验证失败或网络连接失败！");
                            Looper.loop();
                        }
                    });
                }else{
                    // Runs on the UI thread inside the click handler, so no Looper setup is needed
                    // here.
                    toastext("输入的激活码长度不合法！");
                }
            }
        });
        goumai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent= new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Urls is non-empty here, since an empty value hides this button.
                intent.setData(Uri.parse(Urls));   //设置网址
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Callers run on sendPost's worker thread, so the text change is posted to the UI thread.
     */
    public void setTexts(final String text){
        // 视图只能在主线程中修改
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tx.setText(text);
            }
        });
    }

    /**
     * Uses the calling thread's Looper; worker-thread callers prepare one first.
     */
    public void toastext(String text){
        Toast.makeText(WanJie.this, text, Toast.LENGTH_LONG).show();
    }
}
