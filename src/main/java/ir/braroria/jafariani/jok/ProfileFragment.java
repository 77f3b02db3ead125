/*
 * Shows the signed-in user's own jokes in a paged list with pull-to-refresh, and fills the header
 * name and phone from stored preferences. onCreateView builds the list and calls reloadIfOnline,
 * which checks connectivity before loadBanners posts the page number and stored credentials. The
 * reply is parsed on the UI thread into the shared items list, and BannerAdapter is notified. The
 * fields page, itemCount and lastLoadedEnd are shared by the loader, the scroll listener and the
 * refresh listener: a refresh resets all three to 0, and reaching the end of the list raises page
 * by one. Each row the adapter binds decodes its fields, wires its copy, share and like buttons,
 * and reports itemCount through updateUserJoks.
 */
package ir.braroria.jafariani.jok;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import ir.braroria.jafariani.jok.like.LikeManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends Fragment{
    TextView nameView,numberView;
    ListView listView;
    PullRefreshLayout refreshLayout;
    /**
     * Every method reads the outer items list directly, so rows exist only after loadBanners has
     * filled items and called notifyDataSetChanged.
     */
    public class BannerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Row ids come from the server's ID string, so a value that is not a decimal long
            // makes this throw NumberFormatException.
            return Long.parseLong((String) items.get(pos).get("ID"));
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled row passed in by the ListView is reused, and row_list is inflated only
            // for new rows.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) MainActivity.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_list, parent, false);
            }
            final TextView UsernameView = view.findViewById(R.id.row_list_title);
            final TextView MatnView = view.findViewById(R.id.row_list_matn);
            TextView dateView = view.findViewById(R.id.row_list_time);
            final TextView DostView = view.findViewById(R.id.row_list_like);
            CardView cardView = view.findViewById(R.id.row_list_card);
            ImageView cpy = view.findViewById(R.id.imgcopy);
            ImageView shr = view.findViewById(R.id.imgshare);
            final ImageView lik = view.findViewById(R.id.imglike);
            HashMap map = items.get(position);
            String Username;
            // Each field starts as the raw stored value and is then replaced by its URL-decoded
            // UTF-8 form, so the raw text stays if decoding throws.
            Username=map.get("Username").toString();
            try {
                Username = URLDecoder.decode(map.get("Username").toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String Matn;
            Matn=map.get("Matn").toString();
            try {
                Matn = URLDecoder.decode(map.get("Matn").toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String Dost;
            Dost=map.get("Dost").toString();
            try {
                Dost = URLDecoder.decode(map.get("Dost").toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String telefon;
            // Every row bind also resets the header name and phone from preferences, using the
            // same decode-or-keep-raw pattern.
            telefon=MainActivity.prefs.getString("Phone", null);
            try {
                telefon = URLDecoder.decode(MainActivity.prefs.getString("Phone", null), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String usen;
            usen=MainActivity.prefs.getString("Username", null);
            try {
                usen = URLDecoder.decode(MainActivity.prefs.getString("Username", null), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String pas=MainActivity.prefs.getString("Pass", null);
            try {
                pas = URLDecoder.decode(MainActivity.prefs.getString("Pass", null), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // finalMatn is an effectively final copy, so the copy and share listeners below can
            // capture the decoded joke text.
            String finalMatn = Matn;
            // jokCount is the total number of rows received since the last refresh (itemCount),
            // not this row's position.
            jokCount=String.valueOf(itemCount);

            UsernameView.setText(Username);
            MatnView.setText(Matn);
            DostView.setText(Dost);
            nameView.setText(usen);
            numberView.setText(telefon);
            // Every row bind sends its own update request with the decoded username and password
            // and this count, and the reply only dismisses the progress dialog.
            updateUserJoks(usen,pas,jokCount);
            cpy.setOnClickListener(new View.OnClickListener() {

                // The deprecated setText on this ClipboardManager puts the decoded joke on the
                // clipboard as plain text.
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View arg) {
                    ClipboardManager clipboard = (ClipboardManager) MainActivity.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(finalMatn);
                    Toast.makeText(MainActivity.activity, "متن کپی شد", Toast.LENGTH_SHORT).show();
                }
            });
            shr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    // The shared text is the joke, a separator line, a Persian promo line and a
                    // link to the app's store page, sent through a chooser.
                    String sendText = finalMatn+"\n"+"________________"+"\n"+"\u200f«یه جک بگم » را در مایکت ببین:"+"\n" + "myket://details?id=com.example.jokeapp";
                    i.putExtra(Intent.EXTRA_TEXT,sendText);
                    ProfileFragment.this.startActivity(Intent.createChooser(i,"ارسال در"));
                }
            });

            // Jid controls both the initial icon and the like toggle below, and a non-numeric ID
            // throws here before any listener is set.
            Integer Jid= Integer.parseInt(map.get("ID").toString());
            if(LikeManager.isLiked(Jid)){
                lik.setImageResource(R.drawable.like);
            }else{
                lik.setImageResource(R.drawable.likekhali);
            }
            // Dost counts this user's like too while the joke is liked
            int likedBefore = LikeManager.isLiked(Jid) ? 1 : 0;
            // likedCount always includes this user's like, whatever the current state. Example:
            // Dost "10" while liked gives likedBefore 1, so likedDost is "10" and unlikedDost is
            // "9". Dost "10" while not liked gives "11" and "10".
            int likedCount=Integer.parseInt(Dost)+1-likedBefore;
            String likedDost = Integer.toString(likedCount);
            String unlikedDost = Integer.toString(likedCount-1);
            // Both texts are fixed at bind time, so repeated taps switch between the same two
            // values. The chosen one is written back into map, so a row bound again shows the new
            // count.
            lik.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LikeManager.isLiked(Jid)) {
                        // The server gets "false" or "true" in the Dost field, not a count.
                        // LikeManager, the icon and the count change at once, without waiting for
                        // the reply.
                        updateBannerLike(Jid.toString(), "false");
                        lik.setImageResource(R.drawable.likekhali);
                        LikeManager.removeLike(Jid);
                        DostView.setText(unlikedDost);
                        map.put("Dost", unlikedDost);
                    } else {
                        updateBannerLike(Jid.toString(), "true");
                        lik.setImageResource(R.drawable.like);
                        LikeManager.addLike(Jid);
                        DostView.setText(likedDost);
                        map.put("Dost", likedDost);
                    }
                }
            });

            // "Date" holds the elapsed time in minutes
            if(Integer.parseInt(map.get("Date").toString())<=59){
                // Values 0 and 1 both show the Persian "just now" label; values 2 to 59 show the
                // number of minutes.
                if(map.get("Date").toString().equals("0") || map.get("Date").toString().equals("1")){
                    dateView.setText("همین الان");
                }else{
                    dateView.setText(map.get("Date").toString() + "دقیقه پیش");
                }
            }else if(Integer.parseInt(map.get("Date").toString())>=60 && Integer.parseInt(map.get("Date").toString())<=1439){
                // Integer division truncates, so 150 minutes shows as 2 hours.
                dateView.setText(Integer.parseInt(map.get("Date").toString()) / 60 + " ساعت پیش");
            }else if(Integer.parseInt(map.get("Date").toString())>=1440 && Integer.parseInt(map.get("Date").toString())<=43199){
                // 2000 minutes gives 2000/60 = 33, then 33/24 = 1 day.
                dateView.setText(Integer.parseInt(map.get("Date").toString()) / 60 / 24 + " روز پیش");
            }else if(Integer.parseInt(map.get("Date").toString())>=43200 && Integer.parseInt(map.get("Date").toString())<=518399){
                // A month counts as 30 days (43200 minutes). Example: 50000 gives 833, then 34,
                // then 1 month.
                dateView.setText(Integer.parseInt(map.get("Date").toString()) / 60 / 24 / 30 + " ماه پیش");
            }else if(Integer.parseInt(map.get("Date").toString())>=518400){
                // A year counts as 12 such months (518400 minutes), and the five ranges together
                // cover every int value.
                dateView.setText(Integer.parseInt(map.get("Date").toString()) / 60 / 24 / 30 / 12 + " سال پیش");
            }
            return view;
        }
    }

    BannerAdapter adapter;
    /**
     * The rows the adapter shows. The list is created in onCreateView and changed only inside the
     * UI-thread runnables of loadBanners.
     */
    public List<HashMap<String, Object>> items;
    Context context;
    String jokCount;
    /**
     * Posts p, u and pa as multipart form fields with a 60-second timeout. The callback runs off
     * the UI thread, so every view change is posted through runOnUiThread. A connection error
     * dismisses the dialog, stops the spinner and shows a toast; an empty body only dismisses the
     * dialog and stops the spinner.
     */
    private void loadBanners(int p,String u,String pa){
        MainActivity.progressDialog.show();
        AsyncHttpPost request=new AsyncHttpPost("https://www.jokeserver.example/get_user_banners.php");
        MultipartFormDataBody
                parameters=new MultipartFormDataBody();
        parameters.addStringPart("Page",String.valueOf(p));
        parameters.addStringPart("Username",String.valueOf(u));
        parameters.addStringPart("Pass",String.valueOf(pa));
        request.setBody(parameters);
        request.setTimeout(1000*60);
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, final String s) {
                if(e!=null){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progressDialog.dismiss();
                            refreshLayout.setRefreshing(false);
                            Toast.makeText(MainActivity.activity,"خطا در برقراری اتصال با سرور",Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    });
                    return;
                }
                if(!s.equals("")){
                    Log.d("_Adel",s);
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progressDialog.dismiss();
                            // Clearing checks the field page, not the argument p; reloadIfOnline
                            // passes page as p. On page 0 the list is replaced, and on later pages
                            // rows are appended.
                            if(page==0)
                                items.clear();
                            try {
                                JSONArray array = new JSONArray(s);
                                // itemCount grows by the array length across pages: pages of 10
                                // and then 7 rows leave it at 17.
                                for(int i=0;i<array.length();i++){
                                    itemCount++;
                                }
                                for(int i=0;i<array.length();i++){
                                    JSONObject object = array.getJSONObject(i);
                                    HashMap<String, Object> item = new HashMap<>();
                                    item.put("ID",object.getString("ID"));
                                    item.put("Username", object.getString("Username"));
                                    item.put("Matn", object.getString("Matn"));
                                    item.put("Date", object.getString("Date"));
                                    item.put("Dost", object.getString("Dost"));
                                    items.add(item);
                                }
                                adapter.notifyDataSetChanged();
                                refreshLayout.setRefreshing(false);
                            } catch (Exception ep) {
                                ep.printStackTrace();
                                adapter.notifyDataSetChanged();
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }else{
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progressDialog.dismiss();
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the joke ID and the "true"/"false" flag with a 5-second timeout. A connection error
     * only dismisses the dialog and logs. Any completed reply also dismisses the dialog: a reply
     * other than "ok" takes the first branch, and "ok" passes the else-if check.
     */
    private void updateBannerLike(String id,String dost){
        AsyncHttpPost request=new AsyncHttpPost("http://www.jokeserver.example/test_edit_banners.php");
        MultipartFormDataBody
                parameters=new MultipartFormDataBody();
        parameters.addStringPart("ID",id);
        parameters.addStringPart("Dost",dost);
        request.setBody(parameters);
        request.setTimeout(1000*5);
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, final String s) {
                if(e!=null){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progressDialog.dismiss();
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
                        }
                    });
                }else if(!s.equals("no")){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progressDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Works like updateBannerLike (same timeout and reply handling) but sends the username,
     * password and joke count as form fields.
     */
    private void updateUserJoks(String u,String pa,String myJoks){
        AsyncHttpPost request=new AsyncHttpPost("https://www.jokeserver.example/update_user_joks.php");
        MultipartFormDataBody
                parameters=new MultipartFormDataBody();
        parameters.addStringPart("Username",String.valueOf(u));
        parameters.addStringPart("Pass",String.valueOf(pa));
        parameters.addStringPart("Myjoks",String.valueOf(myJoks));
        request.setBody(parameters);
        request.setTimeout(1000*5);
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, final String s) {
                if(e!=null){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progressDialog.dismiss();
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
                        }
                    });
                }else if(!s.equals("no")){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progressDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Counts the device as online when the mobile or Wi-Fi network reports CONNECTED. It then
     * loads the current page with the username and password read straight from preferences,
     * without URL-decoding. When offline it shows a dialog: retry calls this method again, so the
     * dialog returns until a network is found, and exit finishes the activity.
     */
    private void reloadIfOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean connected = (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi.getState() == NetworkInfo.State.CONNECTED);
        if (connected) {
            String u;
            u = MainActivity.prefs.getString("Username",null);
            String pa;
            pa = MainActivity.prefs.getString("Pass",null);
            loadBanners(page, u, pa);
        }else{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(MainActivity.activity)
                    .title("عدم اتصال به اینترنت")
                    .content("لطفا اتصال به اینترنت خود را بررسی کنید")
                    .positiveText("بررسی مجدد")
                    .negativeText("خروج")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            reloadIfOnline();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            MainActivity.activity.finish();
                        }
                    });
            builder.show();
        }
    }

    /**
     * page is the next page to request, itemCount is the number of rows received since the last
     * refresh, and lastLoadedEnd is the list end at which the last page load was started.
     */
    int page = 0, itemCount = 0, lastLoadedEnd;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.frog_profile, container, false);
        context = view.getContext();
        items = new ArrayList<>();
        adapter = new BannerAdapter();
        listView = view.findViewById(R.id.listView);
        nameView = view.findViewById(R.id.name);
        numberView = view.findViewById(R.id.number);
        refreshLayout = view.findViewById(R.id.refresh);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the list is reached
                if (totalItemCount >= 10) {
                    // onScroll fires repeatedly, so lastLoadedEnd keeps the same end from
                    // requesting a page twice. Example: with 10 rows, 6 first visible and 4
                    // visible, the first call sets lastLoadedEnd to 10 and page to 1, and later
                    // calls at that end return. Lists with fewer than 10 rows never page.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (lastLoadedEnd == firstVisibleItem + visibleItemCount) return;
                        lastLoadedEnd = firstVisibleItem + visibleItemCount;
                        page++;
                        reloadIfOnline();
                    }
                }
            }

        });

        // A new view starts from page 0 with the end marker cleared; itemCount is not reset here.
        page = 0;
        lastLoadedEnd = 0;
        String telefon;
        telefon=MainActivity.prefs.getString("Phone", null);
        try {
            telefon = URLDecoder.decode(MainActivity.prefs.getString("Phone", null), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String usen;
        usen=MainActivity.prefs.getString("Username", null);
        try {
            usen = URLDecoder.decode(MainActivity.prefs.getString("Username", null), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String pas;
        pas=MainActivity.prefs.getString("Pass", null);
        try {
            pas = URLDecoder.decode(MainActivity.prefs.getString("Pass", null), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The header is filled before the first load, so it shows even when no rows arrive.
        nameView.setText(usen);
        numberView.setText(telefon);
        reloadIfOnline();

        // Pull-to-refresh resets the paging fields and the row count, so the next load clears
        // items and the count starts again from zero.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page=0;
                itemCount = 0;
                lastLoadedEnd = 0;
                reloadIfOnline();
            }
        });
        return view;
    }


}
