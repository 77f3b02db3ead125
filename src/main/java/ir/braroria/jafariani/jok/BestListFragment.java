/*
 * Shows a paged list of top-rated jokes fetched from a server and lets the user copy, share and
 * like each one. onCreateView builds the list and starts the first load. Scrolling to the bottom
 * increments page, and pull-to-refresh resets it to 0; both go through checkNetworkAndLoad, which
 * either calls loadPage or shows a retry dialog. The loadPage callback parses the JSON reply into
 * the shared items list on the UI thread, clearing it first when page is 0. BestAdapter renders
 * items, and its like button updates LikeManager, the row's count and the server through
 * setLikeOnServer.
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ir.braroria.jafariani.jok.like.LikeManager;

public class BestListFragment extends Fragment

{
    ListView listView;
    PullRefreshLayout refreshLayout;
    /**
     * page is the zero-based page number sent to the server. lastScrollEnd remembers the row count
     * at which the last scroll-triggered load fired, so the same bottom position does not request
     * the same page twice.
     */
    int page = 0, lastScrollEnd;
    /**
     * Each map holds the string fields ID, Username, Matn, Date and Dost from one JSON object. The
     * adapter reads this list directly, so it is changed only on the UI thread and followed by
     * notifyDataSetChanged.
     */
    public List<HashMap<String, Object>> items;
    BestAdapter adapter;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.frog_best, container, false);

        context = v.getContext();

        items = new ArrayList<>();
        adapter = new BestAdapter();
        listView = v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount)
            {
                // Paging starts only once at least 10 rows exist. Example: with 10 rows, the first
                // visible row at 5 and 5 rows visible, 5+5 equals 10 and lastScrollEnd is 0. So
                // lastScrollEnd becomes 10 and page becomes 1, and further onScroll calls at that
                // same end are ignored until more rows arrive.
                if (totalItemCount >= 10)
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount
                            && lastScrollEnd != (firstVisibleItem + visibleItemCount))

                    {
                        lastScrollEnd = firstVisibleItem + visibleItemCount;
                        page++;
                        checkNetworkAndLoad();
                    }
            }
        });

        // Both fields are reset before the first load so the loadPage callback sees page 0 and
        // clears the list before adding rows.
        page = 0;
        lastScrollEnd = 0;
        checkNetworkAndLoad();

        refreshLayout = v.findViewById(R.id.refresh);

        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                page = 0; //reset page number
                // lastScrollEnd is cleared too, so after the list is replaced, reaching the bottom
                // at the same row count can trigger paging again.
                lastScrollEnd = 0;
                checkNetworkAndLoad();
            }
        });

        return v;
    }

    private void checkNetworkAndLoad()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;
        // The device counts as online when the mobile network exists and is connected, or when the
        // Wi-Fi network is connected. The mobile lookup is null-checked before its state is read.
        if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
            result = true;

        if (result)
        {
            loadPage(page);
        }

        else
        {
            // When offline, the positive button reruns this check with the current page value, and
            // the negative button finishes the host activity.
            new MaterialDialog.Builder(MainActivity.activity)
                    .title("عدم اتصال به اینترنت")
                    .content("لطفا اتصال به اینترنت خود را بررسی کنید")
                    .positiveText("بررسی مجدد")
                    .negativeText("خروج")
                    .callback(new MaterialDialog.ButtonCallback()
                    {
                        @Override
                        public void onPositive(MaterialDialog dialog)
                        {
                            super.onPositive(dialog);
                            checkNetworkAndLoad();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog)
                        {
                            super.onNegative(dialog);
                            MainActivity.activity.finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Sends the new like state for one joke ID as the Dost part, "true" for a like and "false" for
     * an unlike, with a 5 second timeout. Every outcome only dismisses the shared progress dialog
     * on the UI thread, and the reply does not change the row's count.
     */
    private void setLikeOnServer(String id,
                                 String dost)
    {
        AsyncHttpPost request = new AsyncHttpPost("http://www.jokes.example/test_edit_banners.php");
        MultipartFormDataBody params = new MultipartFormDataBody();
        params.addStringPart("ID", id);
        params.addStringPart("Dost", dost);

        request.setBody(params);
        request.setTimeout(5 * 1000);

        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback()
        {
            @Override
            public void onCompleted(Exception error,
                          AsyncHttpResponse response,
                          final String result)
            {
                if (error != null)
                {
                    MainActivity.activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainActivity.progressDialog.dismiss();
                            error.printStackTrace();
                        }
                    });
                }
                // Any reply other than "ok", including a null result after an error, is handled
                // here. An "ok" reply falls to the next branch, which also only dismisses the
                // dialog.
                if (!"ok".equals(result))
                {
                    MainActivity.activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainActivity.progressDialog.dismiss();
                        }
                    });
                }
                else if (!result.equals("no"))
                {
                    MainActivity.activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainActivity.progressDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the page number with a 60 second timeout and shows the shared progress dialog until
     * the callback dismisses it. The parameter is what gets sent, but the callback checks the
     * field page when deciding whether to clear items.
     */
    private void loadPage(int page)
    {
        MainActivity.progressDialog.show();
        AsyncHttpPost request = new AsyncHttpPost("http://www.jokes.example/get_best.php");
        MultipartFormDataBody params = new MultipartFormDataBody();
        params.addStringPart("Page", String.valueOf(page));
        request.setBody(params);
        request.setTimeout(60 * 1000);
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback()
        {
            @Override
            public void onCompleted(Exception error,
                          AsyncHttpResponse response,
                          final String result)
            {
                // On a network error the callback stops the dialog and the refresh spinner and
                // shows a toast. The return skips parsing, so items stay unchanged.
                if (error != null)
                {
                    MainActivity.activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainActivity.progressDialog.dismiss();
                            refreshLayout.setRefreshing(false);
                            Toast.makeText(MainActivity.activity, "خطا در برقراری اتصال با سرور", Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        }
                    });
                    return;
                }
                // A null or empty body is treated as no data: the else branch only stops the
                // dialog and spinner and leaves items as they were.
                if (result != null && !result.equals(""))
                {
                    Log.d("_BestList", result);
                    MainActivity.activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainActivity.progressDialog.dismiss();
                            // Page 0 means a first load or a refresh, so the old rows are dropped
                            // and replaced. Later pages are appended.
                            if (BestListFragment.this.page == 0)
                                items.clear();

                            try
                            {
                                // Each element must be an object with string fields ID, Username,
                                // Matn, Date and Dost. If one is missing, getString throws, and
                                // the rows added before the failing element are kept.
                                JSONArray jsonArray = new JSONArray(result);
                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    HashMap<String, Object> item = new HashMap<>();

                                    item.put("ID", obj.getString("ID"));
                                    item.put("Username", obj.getString("Username"));
                                    item.put("Matn", obj.getString("Matn"));
                                    item.put("Date", obj.getString("Date"));
                                    item.put("Dost", obj.getString("Dost"));

                                    items.add(item);

                                }

                                adapter.notifyDataSetChanged();
                                refreshLayout.setRefreshing(false);
                            }
                            catch (Exception e)
                            {
                                // The adapter is still notified because items may already have
                                // been cleared or partly filled before the exception.
                                e.printStackTrace();
                                adapter.notifyDataSetChanged();
                                refreshLayout.setRefreshing(false);
                            }

                        }
                    });
                }
                else
                {
                    MainActivity.activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainActivity.progressDialog.dismiss();
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    //start adapter class
    public class BestAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The ID string must be a plain decimal number, or parseLong throws
            // NumberFormatException when the list asks for item ids.
            return Long.parseLong((String) items.get(position).get("ID"));
        }

        @Override
        public View getView(int position,
                            View convertView,
                            ViewGroup parent)
        {
            View view;


            // Reuses a recycled row when the list offers one. All texts, icons and listeners are
            // rebound below, so nothing from the row's previous item stays visible or active.
            if (convertView == null)
            {

                LayoutInflater inflater = (LayoutInflater) MainActivity.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_list, parent, false);
            }
            else
            {
                view = convertView;
            }
            TextView title = view.findViewById(R.id.row_list_title);
            TextView info = view.findViewById(R.id.row_list_matn);
            TextView date = view.findViewById(R.id.row_list_time);
            final TextView likeTxt = view.findViewById(R.id.row_list_like);
            CardView cardView = view.findViewById(R.id.row_list_card);

            final ImageView btn_copy = view.findViewById(R.id.imgcopy);
            final ImageView btn_share = view.findViewById(R.id.imgshare);
            final ImageView btn_like = view.findViewById(R.id.imglike);

            final HashMap<String, Object> item = items.get(position);
            // Username, Matn and Dost arrive URL-encoded. If decoding fails, the raw string
            // assigned first stays as the fallback.
            String username = item.get("Username").toString();

            try
            {
                username = URLDecoder.decode(item.get("Username").toString(), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            String matn = item.get("Matn").toString();
            try
            {
                matn = URLDecoder.decode(item.get("Matn").toString(), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            String dost = item.get("Dost").toString();
            try
            {
                dost = URLDecoder.decode(item.get("Dost").toString(), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            title.setText(username);
            info.setText(matn);
            likeTxt.setText(dost);

            //-- copy and share btns
            final String copyText = matn;
            // Copies the decoded text through the older text-only clipboard call, then confirms
            // with a short toast.
            btn_copy.setOnClickListener(new View.OnClickListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v)
                {
                    ClipboardManager clipboard = (ClipboardManager) MainActivity.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(copyText);
                    Toast.makeText(MainActivity.activity, "متن کپی شد", Toast.LENGTH_SHORT).show();
                }
            });

            btn_share.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Shares the decoded text, followed by a fixed separator line and a store
                    // link, through the system chooser.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, copyText + "\n" + "________________" + "\n" +
                            "\u200f«یه جک بگم » را در مایکت ببین:" + "\n" + "myket://details?id=com.example.jok");
                    BestListFragment.this.startActivity(Intent.createChooser(sendIntent, "ارسال در"));
                }
            });
            //-- end copy and share btns

            //-- like feature
            final Integer id = Integer.parseInt((String) item.get("ID"));
            // The icon reflects the like state stored locally by LikeManager, not anything
            // returned by the server.
            if (LikeManager.isLiked(id))
                btn_like.setImageResource(R.drawable.like);
            else
                btn_like.setImageResource(R.drawable.likekhali);


            // dost counts this user's like too while the joke is liked
            final int likedBefore = LikeManager.isLiked(id) ? 1 : 0;
            // Both labels are computed once per bind from the count without this user's like, and
            // Dost must be numeric. Example: Dost 7 while the joke is liked gives likedBefore 1,
            // so liking shows 7 and unliking shows 6. Dost 7 while it is not liked gives 8 and 7.
            final String likePluse = Integer.toString(Integer.parseInt(dost) + 1 - likedBefore);
            final String dostNoAfzayesh = Integer.toString(Integer.parseInt(dost) - likedBefore);
            btn_like.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The click toggles the like. The server request is sent first but not
                    // awaited, then the icon, LikeManager and the shown count change at once. The
                    // new count is also written back into item, so a later rebind shows it.
                    if (LikeManager.isLiked(id))
                    {

                        setLikeOnServer(id.toString(), "false");
                        btn_like.setImageResource(R.drawable.likekhali);
                        LikeManager.removeLike(id);
                        likeTxt.setText(dostNoAfzayesh);
                        item.put("Dost", dostNoAfzayesh);
                    }
                    else
                    {
                        setLikeOnServer(id.toString(), "true");
                        btn_like.setImageResource(R.drawable.like);
                        LikeManager.addLike(id);
                        likeTxt.setText(likePluse);
                        item.put("Dost", likePluse);
                    }
                }
            });
            //-- end like

            if (Integer.parseInt(item.get("Date").toString()) <= 59)
            {
                // Date is an age in minutes. A value of 0 or 1 shows the immediate label, and 2 to
                // 59 show the number of minutes.
                if (item.get("Date").toString().equals("0") || item.get("Date").toString().equals("1"))
                {
                    date.setText("همین الان");
                }
                else
                {
                    date.setText(item.get("Date").toString() + "دقیقه پیش");
                }

            }
            else if (Integer.parseInt(item.get("Date").toString()) >= 60 && Integer.parseInt(item.get("Date").toString()) <= 1439)
            {
                // From 60 to 1439 minutes the label shows whole hours by integer division, so 125
                // gives 2.
                date.setText(Integer.parseInt(item.get("Date").toString()) / 60 + " ساعت پیش");
            }
            else if (Integer.parseInt(item.get("Date").toString()) >= 1440 && Integer.parseInt(item.get("Date").toString()) <= 43199)
            {
                // From 1440 to 43199 minutes the label shows days, so 3000 / 60 / 24 gives 2.
                date.setText(Integer.parseInt(item.get("Date").toString()) / 60 / 24 + " روز پیش");
            }
            else if (Integer.parseInt(item.get("Date").toString()) >= 43200 && Integer.parseInt(item.get("Date").toString()) <= 518399)
            {
                // A month counts as 30 days, so 43200 to 518399 minutes show 1 to 11 months.
                date.setText(Integer.parseInt(item.get("Date").toString()) / 60 / 24 / 30 + " ماه پیش");
            }
            else if (Integer.parseInt(item.get("Date").toString()) >= 518400)
            {
                // A year counts as 12 such months, or 518400 minutes, so 1000000 / 60 / 24 / 30 /
                // 12 gives 1.
                date.setText(Integer.parseInt(item.get("Date").toString()) / 60 / 24 / 30 / 12 + " سال پیش");
            }

            return view;
        }
    }
}
