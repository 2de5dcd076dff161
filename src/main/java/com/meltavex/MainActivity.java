/*
 * Loads a channel list from a remote XML feed on a worker thread, downloading each channel's
 * image, and then builds one image button with a label per channel on the UI thread. Clicking a
 * channel stores it in a static field and opens a popup whose two buttons start the player
 * activity with that channel's video or audio address. A flag shared by the click listener and the
 * popup keeps a second popup from opening while one is shown. The buttons and labels lists are
 * filled in step, so index i in one matches index i in the other for the focus highlight.
 * Remote-control keys move focus and click, and the options menu opens web links and a share
 * sheet.
 */
package com.meltavex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainActivity extends AppCompatActivity {

    /**
     * Address of the feed read by getVideoChannels on each load.
     */
    public static String XML_URL = "https://apps.example/apps/channels.xml";

    /**
     * Filled in step with texts by fillButtons; the focus listener pairs them by index, so both
     * lists must keep the same size and order.
     */
    ArrayList <ImageButton> buttons=new ArrayList <ImageButton>();
    ArrayList <TextView> texts=new ArrayList <TextView>();

    /**
     * Root view used as the popup's parent; set in onCreate and looked up again in the click
     * listener if it is still null.
     */
    View curView;

    /**
     * True while the channel popup is shown; set in showPopupWindow, cleared by its touch and
     * dismiss handlers, and checked by onClickListener to ignore further clicks.
     */
    boolean bPopupShown=false;

    ArrayList<VideoChannelItem> channels;
    private ProgressBar barMain;
    /**
     * Channel picked by the last click; the popup buttons read its Url and AudioUrl when pressed,
     * so it must be set before showPopupWindow runs.
     */
    public static VideoChannelItem currentChannelItem;

    int colorA = 0xd0000000;
    int colorB = 0x3A000000;
    /**
     * Moves focus to a button on touch-down so a touch gives the same bold label as D-pad focus;
     * returning false leaves the event to the normal click handling.
     */
    View.OnTouchListener buttonFocusListener =new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction()== MotionEvent.ACTION_DOWN)
            {
                v.requestFocus();
            }
            return false;
        }

    };

    /**
     * Rewrites every label on each focus change: only the label at the index of the button gaining
     * focus turns bold, all others go normal, and a focus loss leaves them all normal.
     */
    View.OnFocusChangeListener btnFocusChangeListener=new View.OnFocusChangeListener(){
        @Override
        public void onFocusChange(View focusedView, boolean hasFocus) {
            for(int i=0;i<buttons.size();i++){
                ImageButton curButton=buttons.get(i);
                TextView curText=texts.get(i);

                if (hasFocus&&focusedView ==curButton){
                    curText.setTypeface(null,android.graphics.Typeface.BOLD);

                }else{
                    curText.setTypeface(null,android.graphics.Typeface.NORMAL);
                }
            }

        }

    };

    /**
     * Reads the channel from the clicked button's tag, set in fillButtons, and shows the popup
     * above that button; clicks while a popup is open are ignored.
     */
    View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            if (bPopupShown){
                return;
            }

            currentChannelItem= (VideoChannelItem) view.getTag();
            if (curView==null) {
                curView = findViewById(R.id.mainView);
            }

            showPopupWindow(curView, view);

        }

    };

    /**
     * Sets up a full-screen window without a title, places the loading text and channel layout by
     * screen-height margins, wires the retry button and starts the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TVAPP_MAIN","onCreate:"+ Build.VERSION.CODENAME+","+ Build.VERSION.RELEASE + ";"+ Build.VERSION.SDK_INT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        curView=findViewById(R.id.mainView);

        Log.d("TVAPP_VIDEO","manufacturer=" +Build.MANUFACTURER);
        Log.d("TVAPP_VIDEO","model=" +Build.MODEL);
        Log.d("TVAPP_VIDEO","dev=" + Build.DEVICE);
        Log.d("TVAPP_VIDEO","ver=" + Build.VERSION.CODENAME);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        RelativeLayout.LayoutParams  lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Bottom margins scale with screen height: on a 1080-pixel screen this one is
        // (int)(1080*0.22)=237 and the channel layout's margin below is (int)(1080*0.05)=54.
        lp.setMargins(0, 0, 0, (int) (displaymetrics.heightPixels*0.22));
        View progressMainText=findViewById(R.id.progressMainText);
        progressMainText.setLayoutParams(lp);

        RelativeLayout.LayoutParams  lp1= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp1.setMargins(0, 0, 0, (int) (displaymetrics.heightPixels*0.05));
        View buttonsTable=findViewById(R.id.mainСhannelslaout);
        buttonsTable.setLayoutParams(lp1);

        barMain =findViewById(R.id.progressMain);
        final Button btnTryAgain = findViewById(R.id.btnTryAgain);

        // Retry hides itself and reloads; fillButtons shows it again if the new load also yields
        // no channels.
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.btnTryAgain).setVisibility(View.GONE);
                reloadChannels();
            }
        });
        Toolbar my_toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(my_toolbar);
        reloadChannels();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Icons are enabled only when the menu is the support library's MenuBuilder; other menu
        // types get just the spanned titles.
        if(menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        // Each title carries its icon inside the text via menuIconWithText; the order values 1 to
        // 3 fix the item order.
        menu.add(Menu.NONE, R.id.menuDemand, 1, menuIconWithText(getResources().getDrawable(R.drawable.demand), getResources().getString(R.string.btn_demand)));
        menu.add(Menu.NONE, R.id.menuShare, 2, menuIconWithText(getResources().getDrawable(R.drawable.share), getResources().getString(R.string.btn_share)));
        menu.add(Menu.NONE, R.id.menuDonate, 3, menuIconWithText(getResources().getDrawable(R.drawable.donate), getResources().getString(R.string.btn_donate)));
        return true;
    }

    /**
     * Returns the title prefixed with four spaces, the first replaced by a square icon sized by
     * the menu_top_icon_size dimension and the other three left as a gap before the text.
     */
    private CharSequence menuIconWithText(Drawable r, String title) {

        int iconLineHeight = (int) getResources().getDimension(R.dimen.menu_top_icon_size);
        r.setBounds(0, 0, iconLineHeight, iconLineHeight);

        SpannableString sb = new SpannableString("    " + title);
        ImageSpan imageSpan = new ImageSpan(r, ImageSpan.ALIGN_BOTTOM) {


            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                // Example: with bottom 60, a 48-pixel icon and a descent of 8, the icon is drawn
                // at transY = 60 - 48 - 8/2 + 5 = 13; the division runs before the subtractions
                // and truncates.
                Drawable b = getDrawable();
                canvas.save();
                // shift the icon down so it lines up with the menu text
                int transY = bottom - b.getBounds().bottom - paint.getFontMetricsInt().descent / 2+5;
                canvas.translate(x, transY);
                b.draw(canvas);
                canvas.restore();
            }
        };
        // The span covers only index 0, the first of the four spaces.
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * The span loads its own drawable from the resource id, so its size comes from that resource
     * rather than from the bounds set on imgIcon.
     */
    private CharSequence menuIconWithText2(Drawable imgIcon, String title,int id) {
        int iconLineHeight = (int) getResources().getDimension(R.dimen.menu_top_icon_size);
        imgIcon.setBounds(0, 0, iconLineHeight, iconLineHeight);

        SpannableString sb = new SpannableString("    " + title);
        CenteredImageSpan imageSpan = new CenteredImageSpan(getApplicationContext(), id);

        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Image span that keeps the text's line height and draws its drawable centered on the font's
     * ascent-to-descent band.
     */
    public class CenteredImageSpan extends ImageSpan {

        public CenteredImageSpan(Context context, final int drawableRes) {
            super(context, drawableRes);
        }

        /**
         * Copies the paint's metrics into fm so the line keeps the text's height instead of one
         * set by the image, and reports the right edge of the drawable's bounds as the span width.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable d = getCachedDrawable();
            Rect rect = d.getBounds();

            if (fm != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                fm.ascent = pfm.ascent;
                fm.descent = pfm.descent;
                fm.top = pfm.top;
                fm.bottom = pfm.bottom;
            }

            return rect.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable b = getCachedDrawable();
            canvas.save();

            // Example: bottom 60, bounds bottom 48, intrinsic height 48, ascent -30 and descent 8
            // give transY = 60 - 48 + (48 - 8 - 30)/2 = 17.
            int drawableHeight = b.getIntrinsicHeight();
            int ascent = paint.getFontMetricsInt().ascent;
            int descent = paint.getFontMetricsInt().descent;
            // center the drawable vertically against the font metrics
            int transY = bottom - b.getBounds().bottom + (drawableHeight-descent+ascent)/2 ;

            canvas.translate(x, transY);

            b.draw(canvas);
            canvas.restore();
        }

        /**
         * Weak cache of the drawable, so it can be collected between draws.
         */
        private WeakReference<Drawable> mDrawableRef;

        /**
         * Returns the cached drawable, or, on first use or after collection, fetches a new one
         * with getDrawable and caches it again.
         */
        private Drawable getCachedDrawable() {
            WeakReference<Drawable> wr = mDrawableRef;
            Drawable d =null;

            if (wr != null)
                d = wr.get();

            if (d == null) {
                d = getDrawable();
                mDrawableRef = new WeakReference<>(d);
            }

            return d;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the three items added in onCreateOptionsMenu; any other id goes to the default
        // handling.
        switch (item.getItemId()) {
            case R.id.menuDemand:
                showDemandVideo("BrightHourChannel");
                return true;
            case R.id.menuDonate:
                openUrl("https://www.brighthour.example/az-donateonline");
                return true;
            case R.id.menuShare:
                shareLink("I'd like to share this blessing with you.\nBright Hour Channel http://brighthour.example/live");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Network loading runs on a new thread, and fillButtons is posted to the UI thread because it
     * changes views; the channels field is written by the worker before that post.
     */
    public void reloadChannels(){
        showProgress(true);
        Thread t= new Thread(new Runnable() {
            @Override
            public void run() {
                channels= getVideoChannels();

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fillButtons();
                    }
                });

            }
        });

        t.start();

    }

    /**
     * Downloads and decodes an image, returning null on any IOException or when decodeStream
     * cannot decode the data; fillButtons then uses the default logo.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shows or hides the loading layout, bar and text together.
     */
    private void showProgress(boolean showProgress){
        View progressMainLayout=findViewById(R.id.progressMainLayout);
        progressMainLayout.setVisibility(showProgress?View.VISIBLE:View.GONE);
        View progressMain=findViewById(R.id.progressMain);
        progressMain.setVisibility(showProgress?View.VISIBLE:View.GONE);
        View progressMainText=findViewById(R.id.progressMainText);
        progressMainText.setVisibility(showProgress?View.VISIBLE:View.GONE);
    }

    /**
     * Runs on the UI thread after a load. An empty list shows a toast and the retry button instead
     * of buttons; otherwise each non-null channel gets an inflated row appended to main_channels
     * and added to both parallel lists.
     */
    public void fillButtons(){
        LinearLayout mainChannels = findViewById(R.id.main_channels);
        LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList <VideoChannelItem> channelList =channels;
        int channelsCount=channelList.size();

        if (channelsCount==0) {
            Toast.makeText(getApplicationContext(),
                    "Error appear during loading channel list. Please try again later.", Toast.LENGTH_LONG).show();

            showProgress(false);
            findViewById(R.id.btnTryAgain).setVisibility(View.VISIBLE);
            return ;
        }

        for(int i=0;i<channelsCount;i++){   //add channels
            VideoChannelItem curChannel=channelList.get(i);
            if (curChannel==null)
                continue;

            // Each row holds the image button and its label; the button's tag carries the channel
            // for the click listener.
            View convertView =inflater.inflate(R.layout.main_row, null);
            ImageButton nbtn=convertView.findViewById(R.id.radio_btn_new);
            TextView ntv=convertView.findViewById(R.id.main_name);
            ntv.setText(curChannel.Name);
            nbtn.setOnTouchListener(buttonFocusListener);
            nbtn.setTag(curChannel);
            nbtn.setOnClickListener(onClickListener);
            // Null when the image download or decode failed.
            if (curChannel.BitmapData!=null)
                nbtn.setImageBitmap(curChannel.BitmapData);
            else
                nbtn.setImageResource(R.drawable.gntvlogo);

            buttons.add(nbtn);
            texts.add(ntv);

            mainChannels.addView(convertView);  //add button

            nbtn.setOnFocusChangeListener(btnFocusChangeListener);
        }

        showProgress(false);
        // The first button takes focus so D-pad keys have a starting point.
        buttons.get(0).requestFocus(); //focus on first channel
    }

    /**
     * Blocking: fetches and parses the feed, then downloads every channel image in turn, so it has
     * to run off the UI thread, as reloadChannels does.
     */
    public ArrayList<VideoChannelItem> getVideoChannels() {
        ArrayList<VideoChannelItem> channelList = new ArrayList<VideoChannelItem>();
        try {
            URL url = new URL(XML_URL);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // keep the remote feed from pulling in external entities
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(url.openStream()));
            doc.getDocumentElement().normalize();
            // Each channel element gives one item; id, name, img, url and audiourl are read
            // without null checks, so a channel missing one throws and the outer catch returns the
            // channels added before it.
            NodeList nodeList = doc.getElementsByTagName("channel");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                NamedNodeMap attrs= node.getAttributes();

                // alturl is optional and defaults to an empty string; shareText falls back to the
                // fixed text below.
                String altUrl="";
                Node altURLNode=attrs.getNamedItem("alturl");
                if (altURLNode!=null) {
                    altUrl = altURLNode.getNodeValue();
                }

                String shareText="Bright Hour Channel https://brighthour.example/live";
                Node shareNode=attrs.getNamedItem("shareText");
                if (shareNode!=null) {
                    shareText = shareNode.getNodeValue();
                }

                VideoChannelItem channelItem=
                    new VideoChannelItem(
                        attrs.getNamedItem("id").getNodeValue(),
                        attrs.getNamedItem("name").getNodeValue(),
                        attrs.getNamedItem("img").getNodeValue(),
                        attrs.getNamedItem("url").getNodeValue(),
                        altUrl,
                        attrs.getNamedItem("audiourl").getNodeValue(),
                        shareText
                );

                channelItem.BitmapData=getBitmapFromURL(channelItem.Img);

                channelList.add(channelItem);
            }

        } catch (Exception e) {
            // Any failure ends parsing, and the list returned may be empty or partial; fillButtons
            // treats an empty list as a load error.
            System.out.println("XML Pasing Excpetion = " + e);
        }

        return channelList;
    }

    /**
     * Hands the launch to a new thread and drops any exception it throws.
     */
    void startVideo(String url) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    _startVideo(url);
                } catch (Exception e) {

                }
            }
        };

        Thread threadStartVideo = new Thread(r);
        threadStartVideo.start();    //<-- Starts the thread
    }

    /**
     * Starts the player activity with the address under the url extra and an empty name extra;
     * failures are printed and otherwise ignored.
     */
    void _startVideo(String url){
        Log.d("TVAPP_VIDEO","_start" + url);
        try {
            Log.d("TVAPP_VIDEO","play video:" + url);
            Intent i = new Intent(this, VideoPlayer.class);
            Bundle extras = new Bundle();
            extras.putString("url", url);
            extras.putString("name", "");
            i.putExtras(extras);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remote-control key mapping: left and up move focus left, right and down move it right.
     * Handled keys return true; other keys, or any key when nothing is focused, return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("TVAPP_KEY", "keyCode:" + keyCode + ", event=" + event);

        // Back closes the activity instead of the default handling.
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        View rootV = getCurrentFocus();
        Log.d("TVAPP_KEY", "rootV:" + rootV);

        if (rootV == null) {
            return false;
        }

        // The A button clicks the focused view, like the center key.
        if (keyCode==KeyEvent.KEYCODE_BUTTON_A){
            rootV.performClick();
            return true;
        }

        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP: {
                View nV= rootV.focusSearch(View.FOCUS_LEFT);
                Log.d("TVAPP_KEY", "left,up:" + nV);
                if (nV!=null) {
                    nV.requestFocus();
                }

                // Consumed even when no view lies in that direction, so focus stays where it is.
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                View nV= rootV.focusSearch(View.FOCUS_RIGHT);
                Log.d("TVAPP_KEY", "right,down:" + nV);

                if (nV!=null) {
                    nV.requestFocus();
                }
                return true;
            }
        }

        return false;
    }


    /**
     * Places the popup's bottom-left corner at the anchor's left edge and top. With bottom
     * gravity, y counts up from the bottom, so for a 1080-pixel parent and an anchor top at 700, y
     * = 1080 - 700 = 380. The anchor location is in screen coordinates, so this lines up only when
     * the parent spans the screen.
     */
    public void showPopupWindow(View parent,View anchor) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup, null);

        // The last argument makes the popup focusable, so it takes key focus for its buttons.
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);//find the screen location of anchor
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.LEFT, location[0], parent.getHeight()-location[1]);

        bPopupShown=true;

        Button button1 = popupView.findViewById(R.id.popupButton1);
        Button button2 = popupView.findViewById(R.id.popupButton2);
        // Both buttons read currentChannelItem, set by the click that opened this popup;
        // dismissing first clears bPopupShown through the dismiss listener.
        button1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                startVideo(currentChannelItem.Url);
            }
        });

        button2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                startVideo(currentChannelItem.AudioUrl);
            }
        });

        // A touch that reaches the popup view itself, rather than one of its buttons, closes it.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                bPopupShown=false;
                popupWindow.dismiss();
                return true;
            }
        });

        // Runs however the popup closes, so the flag is cleared in every case.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bPopupShown=false;
            }
        });
    }


    /**
     * Opens the system chooser with a plain-text share carrying a fixed subject and the given
     * text.
     */
    private void shareLink(String shareText) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Bright Hour Channel");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Opens a fixed web address with a view intent; if no activity handles it, the second intent
     * is tried, and if that fails too the call does nothing.
     */
    public void showDemandVideo(String ChannelNumber){

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/BrightHourChannel"));
        Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/BrightHourChannel"));

        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(j);
            } catch (ActivityNotFoundException e2) {
            }
        }
    }

    /**
     * Holder built from one channel element; BitmapData is set after construction and stays null
     * when the image could not be loaded.
     */
    public class VideoChannelItem{
        public String Id;
        public String Name;
        public Bitmap BitmapData;

        public String Img;
        public String Url;
        public String AltUrl;
        public String AudioUrl;
        public String ShareText;

        public VideoChannelItem(String id,String name,String img,String url,String altUrl,String audioUrl,String shareText){
            Id=id;
            Name=name;
            Img=img;
            Url=url;
            AltUrl=altUrl;
            AudioUrl=audioUrl;
            ShareText=shareText;
        }
    }

    /**
     * Opens the address in any app that handles it and does nothing if none does.
     */
    public void openUrl(String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
    }
}
