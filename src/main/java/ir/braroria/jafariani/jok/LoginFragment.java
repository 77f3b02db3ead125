/*
 * Shows a login form whose button checks that all three fields are filled, URL-encodes them and
 * posts them as a multipart form to a login endpoint. The reply text selects one of four outcomes.
 * The callback may arrive off the UI thread, so every branch uses runOnUiThread to dismiss the
 * shared progress dialog shown before the request and to show a toast. On "yes_user" or "ok", the
 * submitted values are saved into the "User" preferences that onCreateView assigns to
 * MainActivity.prefs. MainActivity.activity and MainActivity.progressDialog must already be set
 * when the view is created.
 */
package ir.braroria.jafariani.jok;

import android.content.Context;
import android.content.SharedPreferences;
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

public class LoginFragment extends Fragment {
    /**
     * Bound in onCreateView and read later by the click listener, so they must not be reassigned
     * between the two.
     */
    EditText usernameField;
    EditText passwordField;
    EditText phoneField;
    Button loginButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.activity_login, container, false);

        // The login callback writes to this static field, so it has to be assigned here before any
        // request can complete.
        MainActivity.prefs = MainActivity.activity.getSharedPreferences("User", Context.MODE_PRIVATE);

        usernameField = view.findViewById(R.id.et_username);
        passwordField = view.findViewById(R.id.et_password);
        phoneField = view.findViewById(R.id.et_phone);

        loginButton = view.findViewById(R.id.btn_login);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Fields are checked in the order username, password, phone; the first empty one
                // shows its toast and no request is sent. Only an exact empty string counts, so a
                // field holding just a space passes.
                if (usernameField.getText().toString().equals("")) {
                    Toast.makeText(MainActivity.activity, "لطفا نام کاربری خود را وارد کنید", Toast.LENGTH_LONG).show();
                } else {
                    if (passwordField.getText().toString().equals("")) {
                        Toast.makeText(MainActivity.activity, "لطفا پسورد خود را وارد کنید", Toast.LENGTH_LONG).show();
                    } else {
                        if (phoneField.getText().toString().equals("")) {
                            Toast.makeText(MainActivity.activity, "لطفا شماره خود را وارد کنید", Toast.LENGTH_LONG).show();
                        } else {
                            // Shown before the request; every branch of the response callback
                            // dismisses it again.
                            MainActivity.progressDialog.show();

                            // The raw text is only a fallback if encoding throws; UTF-8 is a
                            // required charset, so the fallback is not expected to be used. For
                            // example, "a b@c" becomes "a+b%40c".
                            String username = usernameField.getText().toString();
                            try {
                                username = URLEncoder.encode(usernameField.getText().toString(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            String password = passwordField.getText().toString();
                            try {
                                password = URLEncoder.encode(passwordField.getText().toString(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            String phone = phoneField.getText().toString();
                            try {
                                phone = URLEncoder.encode(phoneField.getText().toString(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            login(username, password, phone);
                        }
                    }
                }
            }
        });

        return view;
    }

    private void login(final String username, final String password, final String phone) {
        // A reply that takes longer than 5000 ms arrives in onCompleted as a non-null exception,
        // not as a result.
        AsyncHttpPost request = new AsyncHttpPost("https://api.funapp.example/login.php");
        request.setTimeout(5000);
        MultipartFormDataBody body = new MultipartFormDataBody();
        // The parts carry the URL-encoded values, so the server receives text such as "a+b" rather
        // than "a b".
        body.addStringPart("Username", username);
        body.addStringPart("Pass", password);
        body.addStringPart("Phone", phone);
        request.setBody(body);

        // executeString buffers the whole reply body and passes it to onCompleted as one string.
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {

            @Override
            public void onCompleted(final Exception e, AsyncHttpResponse response, String result) {

                // When a transport error is present, result is not usable, so the return keeps the
                // string comparisons below from running.
                if (e != null) {

                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            MainActivity.progressDialog.dismiss();

                            Toast.makeText(MainActivity.activity, "خطا در برقراری اتصال با سرور !", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    });
                    return;
                }

                // Comparisons are exact and case-sensitive with no trimming, so a reply of "ok"
                // followed by a newline falls through to the final failure branch.
                if (result.equals("yes_user")) {

                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            MainActivity.progressDialog.dismiss();

                            Toast.makeText(MainActivity.activity, "شما ثبت نام کردید", Toast.LENGTH_LONG).show();

                            // Save to SharedPreferences
                            SharedPreferences.Editor editor = MainActivity.prefs.edit();

                            // The saved values are the URL-encoded strings captured as final
                            // parameters, not the raw field text.
                            editor.putString("Username", username);
                            editor.putString("Pass", password);
                            editor.putString("Phone", phone);
                            // apply writes to disk asynchronously, so the toast does not wait for
                            // the write to finish.
                            editor.apply();
                        }
                    });

                } else if (result.equals("ok")) {

                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            MainActivity.progressDialog.dismiss();

                            Toast.makeText(MainActivity.activity, "شما وارد حساب کاربری خود شدید", Toast.LENGTH_LONG).show();

                            // Save to SharedPreferences
                            SharedPreferences.Editor editor = MainActivity.prefs.edit();

                            editor.putString("Username", username);
                            editor.putString("Pass", password);
                            editor.putString("Phone", phone);
                            editor.apply();

                        }
                    });

                } else if (result.equals("null")) {

                    // Matches the literal four-letter reply text, not a Java null; nothing is
                    // saved in this case.
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            MainActivity.progressDialog.dismiss();

                            Toast.makeText(MainActivity.activity, "موارد ورودی شما خالی میباشد !", Toast.LENGTH_LONG).show();

                        }
                    });
                } else {

                    // Any other reply is treated as a failed login; the dialog closes and nothing
                    // is stored.
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            MainActivity.progressDialog.dismiss();

                            Toast.makeText(MainActivity.activity, "ورود انجام نشد، نام کاربری یا پسورد را بررسی کنید", Toast.LENGTH_LONG).show();

                        }
                    });
                }
            }
        });
    }
}
