/*
 * Lets the user type a joke and post it with the stored username and password. The button handler
 * rejects empty text, shows the shared progress dialog, URL-encodes the text and calls sendBanner.
 * The sendBanner callback dismisses the dialog and shows an error or confirmation toast on the UI
 * thread.
 */
package ir.braroria.jafariani.jok;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SendFragment extends Fragment {
    Button sendButton;
    View view;
    Context context;
    EditText matnInput;


    /**
     * Posts the username, password and already-encoded text as multipart fields with a 5-second
     * timeout. A connection error shows a connection toast. A reply other than "ok" shows a
     * send-error toast. "ok" shows the pending-approval toast, because the else-if check is then
     * always true.
     */
    private void sendBanner(String u,String pa,String matn){
        AsyncHttpPost request=new AsyncHttpPost("https://www.jokeserver.example/new_banners.php");
        request.setTimeout(1000*5);
        MultipartFormDataBody
                parameters=new MultipartFormDataBody();
        parameters.addStringPart("Username",u);
        parameters.addStringPart("Pass",pa);
        parameters.addStringPart("Matn",matn);
        request.setBody(parameters);
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, final String s) {
                if(e!=null){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progressDialog.dismiss();
                            Toast.makeText(MainActivity.activity,"خطا در برقراری اتصال با سرور",Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    });
                    return;
                }
                if(!s.equals("ok")){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progressDialog.dismiss();
                            Toast.makeText(MainActivity.activity,"خطا در ارسال جک",Toast.LENGTH_LONG).show();
                        }
                    });
                }else if(!s.equals("no")){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progressDialog.dismiss();
                            Toast.makeText(MainActivity.activity,"جک شما با موفقیت ثبت شد و پس از تایید منتشر خواهد شد",Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frog_send, container, false);
        context = view.getContext();
        matnInput=view.findViewById(R.id.new_banners_matn);
        sendButton=view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only exactly empty text is rejected; text made only of spaces is sent.
                if(matnInput.getText().toString().equals("")){
                    Toast.makeText(MainActivity.activity,"جک خالی قابل انتشار نیست",Toast.LENGTH_LONG).show();
                }else{
                    MainActivity.progressDialog.show();
                    String matn=matnInput.getText().toString();
                    try {
                        // The text is URL-encoded as UTF-8 before sending; if encoding throws, the
                        // raw text is sent instead.
                        matn = URLEncoder.encode(matnInput.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String u;
                    u = MainActivity.prefs.getString("Username",null);
                    String pa;
                    pa = MainActivity.prefs.getString("Pass",null);
                    sendBanner(u, pa, matn);
                    // The input is cleared as soon as the request is started, before any reply
                    // arrives.
                    matnInput.getText().clear();
                }
            }
        });

        return view;
    }
}
