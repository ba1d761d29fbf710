/*
 * Builds a right-to-left channel browser entirely in code and plays a chosen channel in a
 * full-screen overlay. Topics load first on a background pool, and the first topic's channels then
 * fill a grid. Tapping a channel opens the overlay, refreshes the channel record, turns its url
 * and backup list into an ordered list of StreamSource entries, and plays them in turn. Each
 * source is resolved off the main thread through its redirect and advanced modes, then handed to
 * an ExoPlayer with custom headers and URL swaps or to a WebView. Serial counters shared by every
 * async step let the main thread drop results that a newer request or a closed player has made
 * stale.
 */
package dev.evrerix.live;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All views and fields are created and changed on the main thread, and worker results come back
 * through main.post before touching them.
 */
public final class MainActivity extends Activity {
    /**
     * Palette shared by the page, topic chips, channel tiles and player controls; RED fills
     * selected or focused buttons and RED_LIGHT outlines them.
     */
    private static final int BG = Color.rgb(10, 10, 12);
    private static final int PANEL = Color.rgb(21, 21, 24);
    private static final int PANEL_2 = Color.rgb(28, 28, 32);
    private static final int RED = Color.rgb(109, 0, 0);
    private static final int RED_LIGHT = Color.rgb(155, 0, 0);
    private static final int TEXT = Color.rgb(242, 242, 244);
    private static final int MUTED = Color.rgb(166, 166, 171);

    /**
     * Three workers serve topic, channel, refresh and source-resolving requests, so a slow stream
     * lookup does not hold up a topic reload; onDestroy shuts the pool down.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Every worker result is posted through this handler, so views are only changed on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ordered playback candidates for the open channel: index 0 is the primary url, then backups
     * in their listed order. Cleared when a channel opens and when the player closes.
     */
    private final List<StreamSource> sources = new ArrayList<>();

    private Typeface cairo;
    private ApiClient api;
    private FrameLayout root;
    private LinearLayout topicBar;
    private GridLayout channelGrid;
    private ProgressBar loading;
    private TextView status;
    private FrameLayout playerOverlay;
    private PlayerView playerView;
    private ProgressBar playerLoading;
    private TextView playerStatus;
    private TextView playerTitle;
    private TextView serverButton;
    private WebView webPlayer;
    private ExoPlayer player;
    private JSONObject activeChannel;
    /**
     * Kept apart from activeChannel because resolving a source needs the id even after
     * activeChannel is replaced by the refreshed record; empty while no player is open.
     */
    private String activeChannelId = "";
    /**
     * -1 means no source has been tried yet, so the (sourceIndex+1) step in cycleSource and
     * tryNextSource starts at 0.
     */
    private int sourceIndex = -1;
    /**
     * Each serial is incremented before an async request of its kind; a posted result applies only
     * if its captured value still matches, so a newer tap or a close discards it.
     */
    private int topicSerial;
    private int channelSerial;
    /**
     * Shared by prepareChannel, playSource and closePlayer, so preparing, switching servers and
     * closing all invalidate each other's pending results.
     */
    private int playSerial;
    /**
     * Chooses ZOOM over FIT resize mode in the player view; reset to FIT each time a channel
     * opens.
     */
    private boolean zoomVideo;
    /**
     * Last orientation requested by the rotate button; reset when the player closes.
     */
    private boolean landscape;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // Falls back to a system sans-serif when the bundled font fails to load, so label() has a
        // typeface.
        try { cairo = ResourcesCompat.getFont(this, R.font.cairo); }
        catch (Throwable ignored) { cairo = Typeface.create("sans-serif", Typeface.NORMAL); }
        api = new ApiClient(this);
        buildUi();
        // Must follow buildUi because loadTopics clears and fills topicBar and channelGrid.
        loadTopics();
    }

    /**
     * Builds a fixed tree: a header row with a refresh button, a horizontally scrolling topic bar,
     * and a body that stacks the scrolling channel grid under a centered spinner and status box.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        // RTL direction places the title on the right and makes topic chips and grid columns flow
        // from right to left.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(14), dp(10), dp(14), dp(10));
        root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL); top.setOrientation(LinearLayout.HORIZONTAL);
        page.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));
        TextView title = label("EvreRix Live", 25, TEXT, true); title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        top.addView(title, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        TextView refresh = action("تحديث"); refresh.setOnClickListener(v -> loadTopics());
        top.addView(refresh, new LinearLayout.LayoutParams(dp(88), dp(42)));
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); hs.setFillViewport(false);
        page.addView(hs, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));
        topicBar = new LinearLayout(this); topicBar.setOrientation(LinearLayout.HORIZONTAL); topicBar.setGravity(Gravity.CENTER_VERTICAL); topicBar.setPadding(0, dp(6), 0, dp(6));
        hs.addView(topicBar, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        // Zero height with weight 1 lets the body take whatever height the header and topic bar
        // leave.
        FrameLayout body = new FrameLayout(this); page.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); body.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        channelGrid = new GridLayout(this); channelGrid.setOrientation(GridLayout.HORIZONTAL); channelGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS); channelGrid.setUseDefaultMargins(false); channelGrid.setPadding(0,dp(8),0,dp(18));
        scroll.addView(channelGrid, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Added after the scroll view, so it draws on top of the grid while loading or showing a
        // message.
        LinearLayout state = new LinearLayout(this); state.setOrientation(LinearLayout.VERTICAL); state.setGravity(Gravity.CENTER); body.addView(state, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        loading = new ProgressBar(this); state.addView(loading, new LinearLayout.LayoutParams(dp(44), dp(44)));
        status = label("جاري التحميل…", 15, MUTED, false); status.setGravity(Gravity.CENTER); LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); stp.topMargin=dp(12); state.addView(status, stp);
        state.setTag("stateBox");
        setContentView(root);
    }
    /**
     * Returns the container that holds status and loading, found through status's parent.
     */
    private View stateBox(){ return (View)status.getParent(); }
    /**
     * Hides the whole box only when idle with no text; busy with empty text still shows the
     * spinner. After channels render, setPageState("", false) leaves the grid uncovered.
     */
    private void setPageState(String text,boolean busy){View box=stateBox();status.setText(text==null?"":text);loading.setVisibility(busy?View.VISIBLE:View.GONE);box.setVisibility(!busy&&(text==null||text.isEmpty())?View.GONE:View.VISIBLE);}

    // Each load bumps a serial so that results of older requests are dropped.
    private void loadTopics(){final int s=++topicSerial;topicBar.removeAllViews();channelGrid.removeAllViews();setPageState("جاري تحميل القنوات…",true);io.execute(()->{JSONArray topics=null;String err=null;try{api.refreshSettings();topics=api.topics("tv");}catch(Exception e){err=e.getMessage();}final JSONArray res=topics;final String msg=err;main.post(()->{if(s!=topicSerial||isFinishing())return;if(res==null||res.length()==0){setPageState("تعذر تحميل القنوات",false);if(msg!=null&&!msg.isEmpty())Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();return;}renderTopics(res);});});}
    /**
     * Adds one chip per non-null topic, storing its id_topic in the view tag so the click handler
     * reads the id from the view. Then the first topic with an id is selected and loaded automatically.
     * A topic without id_topic gets an empty id, which loadChannels ignores.
     */
    private void renderTopics(JSONArray topics){topicBar.removeAllViews();JSONObject first=null;for(int i=0;i<topics.length();i++){JSONObject t=topics.optJSONObject(i);if(t==null)continue;String id=t.optString("id_topic","");if(first==null&&!id.isEmpty())first=t;String name=t.optString("name_topic","قنوات");TextView b=action(name);b.setTag(id);b.setPadding(dp(18),0,dp(18),0);b.setOnClickListener(v->{markSelectedTopic((String)v.getTag());loadChannels((String)v.getTag());});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(44));lp.setMarginEnd(dp(8));topicBar.addView(b,lp);}if(first!=null){String id=first.optString("id_topic","");markSelectedTopic(id);loadChannels(id);}}
    /**
     * Repaints every chip by comparing the given id to each tag; a null id leaves all chips
     * unselected.
     */
    private void markSelectedTopic(String id){for(int i=0;i<topicBar.getChildCount();i++){View v=topicBar.getChildAt(i);boolean selected=id!=null&&id.equals(v.getTag());v.setBackground(panelBg(selected?RED:PANEL_2,selected?RED_LIGHT:Color.rgb(58,58,64),14));}}
    /**
     * Returns before clearing anything when the id is empty. Otherwise it mirrors the topic load,
     * guarded by channelSerial. Here only a null result counts as failure; an empty array reaches
     * renderChannels, which shows the no-channels message.
     */
    private void loadChannels(String topicId){if(topicId==null||topicId.isEmpty())return;final int s=++channelSerial;channelGrid.removeAllViews();setPageState("جاري تحميل القنوات…",true);io.execute(()->{JSONArray out=null;String err=null;try{out=api.channels("tv",topicId);}catch(Exception e){err=e.getMessage();}final JSONArray res=out;final String msg=err;main.post(()->{if(s!=channelSerial||isFinishing())return;if(res==null){setPageState("تعذر تحميل القنوات",false);if(msg!=null&&!msg.isEmpty())Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();return;}renderChannels(res);});});}
    /**
     * Columns are 4 when the smallest width is at least 600dp, else 2, plus one in landscape; a
     * 411dp phone in landscape gets 3. Width 0 with column weight 1 splits each row equally.
     * Unnamed channels are labelled by their 1-based array position, so skipped null entries leave
     * gaps in that numbering. Each click handler captures its own channel JSON.
     */
    private void renderChannels(JSONArray channels){channelGrid.removeAllViews();int w=getResources().getConfiguration().smallestScreenWidthDp;int cols=w>=600?4:2;if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)cols++;channelGrid.setColumnCount(cols);int added=0;for(int i=0;i<channels.length();i++){JSONObject ch=channels.optJSONObject(i);if(ch==null)continue;String name=ch.optString("name","").trim();if(name.isEmpty())name="قناة "+(i+1);TextView b=label(name,16,TEXT,true);b.setGravity(Gravity.CENTER);b.setPadding(dp(12),dp(14),dp(12),dp(14));b.setMaxLines(2);b.setFocusable(true);b.setClickable(true);b.setBackground(panelBg(PANEL,Color.rgb(62,62,68),15));b.setOnClickListener(v->openChannel(ch));b.setOnFocusChangeListener((v,f)->v.setBackground(panelBg(f?Color.rgb(55,20,23):PANEL,f?RED_LIGHT:Color.rgb(62,62,68),15)));GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=dp(82);lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);lp.setMargins(dp(5),dp(5),dp(5),dp(5));channelGrid.addView(b,lp);added++;}setPageState(added==0?"لا توجد قنوات":"",false);}

    /**
     * Ignores taps while an overlay exists, so only one player is open at a time. Resets source
     * state, keeps the screen on and builds the overlay: playerView first, then the spinner, a
     * status line above the bottom, and a 64dp control bar on top with server, fill, rotate and
     * back buttons. Child order matters because startWebPlayer inserts the WebView at index 1,
     * just above playerView.
     */
    private void openChannel(JSONObject channel){if(playerOverlay!=null)return;activeChannel=channel;activeChannelId=channel.optString("id_live","");sourceIndex=-1;sources.clear();zoomVideo=false;getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);playerOverlay=new FrameLayout(this);playerOverlay.setBackgroundColor(Color.BLACK);root.addView(playerOverlay,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));playerView=new PlayerView(this);playerView.setUseController(true);playerView.setControllerAutoShow(true);playerView.setKeepScreenOn(true);playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);playerOverlay.addView(playerView,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));playerLoading=new ProgressBar(this);FrameLayout.LayoutParams pl=new FrameLayout.LayoutParams(dp(54),dp(54),Gravity.CENTER);playerOverlay.addView(playerLoading,pl);playerStatus=label("جاري تجهيز البث…",15,TEXT,false);playerStatus.setGravity(Gravity.CENTER);FrameLayout.LayoutParams ps=new FrameLayout.LayoutParams(MATCH_PARENT,dp(52),Gravity.BOTTOM);ps.setMargins(dp(20),0,dp(20),dp(72));playerOverlay.addView(playerStatus,ps);LinearLayout controls=new LinearLayout(this);controls.setOrientation(LinearLayout.HORIZONTAL);controls.setGravity(Gravity.CENTER_VERTICAL);controls.setPadding(dp(10),dp(8),dp(10),dp(8));controls.setBackgroundColor(Color.argb(165,8,8,10));FrameLayout.LayoutParams cl=new FrameLayout.LayoutParams(MATCH_PARENT,dp(64),Gravity.TOP);playerOverlay.addView(controls,cl);playerTitle=label(channel.optString("name","EvreRix Live"),17,TEXT,true);playerTitle.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);controls.addView(playerTitle,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));serverButton=action("سيرفر");serverButton.setOnClickListener(v->cycleSource());controls.addView(serverButton,new LinearLayout.LayoutParams(dp(92),dp(44)));TextView zoom=action("ملء");zoom.setOnClickListener(v->{zoomVideo=!zoomVideo;if(playerView!=null)playerView.setResizeMode(zoomVideo?AspectRatioFrameLayout.RESIZE_MODE_ZOOM:AspectRatioFrameLayout.RESIZE_MODE_FIT);});LinearLayout.LayoutParams zp=new LinearLayout.LayoutParams(dp(74),dp(44));zp.setMarginStart(dp(7));controls.addView(zoom,zp);TextView rotate=action("تدوير");rotate.setOnClickListener(v->toggleOrientation());LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(dp(82),dp(44));rp.setMarginStart(dp(7));controls.addView(rotate,rp);TextView close=action("رجوع");close.setOnClickListener(v->closePlayer());LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(dp(82),dp(44));cp.setMarginStart(dp(7));controls.addView(close,cp);prepareChannel(channel);}
    /**
     * On a worker, re-fetches the channel by id_live and, for the all_streams_redirect agent,
     * swaps in the full stream record; any failure keeps the listed record. buildSources also runs
     * on the worker. The posted result is dropped if playSerial moved on or the overlay closed.
     * Otherwise it replaces activeChannel and sources and plays index 0.
     */
    private void prepareChannel(JSONObject original){final int s=++playSerial;setPlayerState("جاري تجهيز البث…",true);io.execute(()->{JSONObject ready=original;try{String id=original.optString("id_live","");if(!id.isEmpty()){JSONArray fresh=api.liveByIds(new JSONArray().put(id));if(fresh.length()>0&&fresh.optJSONObject(0)!=null)ready=fresh.optJSONObject(0);if("all_streams_redirect".equalsIgnoreCase(ready.optString("agent",""))){JSONObject full=api.allStreams(id);if(full!=null)ready=full;}}}catch(Exception ignored){}final JSONObject finalReady=ready;final List<StreamSource> built=buildSources(finalReady);main.post(()->{if(s!=playSerial||playerOverlay==null)return;activeChannel=finalReady;sources.clear();sources.addAll(built);if(sources.isEmpty()){setPlayerState("البث غير متاح",false);return;}playSource(0);});});}
    // Backup entries are "url -- mode" pairs separated by " -;- ".
    private List<StreamSource> buildSources(JSONObject ch){List<StreamSource> out=new ArrayList<>();String url=ch.optString("url","");String mode=ch.optString("agent","");if(!url.isEmpty())out.add(new StreamSource("سيرفر 1",url,mode));String backup=ch.optString("backup","");if(!backup.isEmpty()){String[] parts=backup.split(" -;- ");int n=2;for(String part:parts){if(part==null||part.trim().isEmpty())continue;String[] pair=part.split(" -- ",2);if(pair.length<1||pair[0].trim().isEmpty())continue;String backupMode=pair.length>1?pair[1].trim():"";out.add(new StreamSource("سيرفر "+n++,pair[0].trim(),backupMode));}}return out;}
    /**
     * Steps to the next source and wraps past the end: from -1 it starts at 0, and with three
     * sources index 2 goes back to 0. Does nothing before sources are built.
     */
    private void cycleSource(){if(sources.isEmpty())return;int next=(sourceIndex+1)%sources.size();playSource(next);}
    /**
     * Bumps playSerial before resolving, so a slower lookup for an earlier server is discarded.
     * The web player is released here, but a running ExoPlayer keeps playing until the next start
     * call replaces it. An exception or an empty resolved url falls through to tryNextSource. Mode
     * web-player chooses the WebView; anything else goes to ExoPlayer.
     */
    private void playSource(int index){if(index<0||index>=sources.size()||playerOverlay==null)return;sourceIndex=index;serverButton.setText(sources.get(index).name);final int s=++playSerial;setPlayerState("جاري تشغيل "+sources.get(index).name+"…",true);releaseWebPlayer();StreamSource source=sources.get(index);io.execute(()->{StreamSource ready=null;String err=null;try{ready=resolveSource(source,activeChannelId);}catch(Exception e){err=e.getMessage();}final StreamSource found=ready;final String msg=err;main.post(()->{if(s!=playSerial||playerOverlay==null)return;if(found==null||found.url==null||found.url.isEmpty()){tryNextSource(msg);return;}if("web-player".equalsIgnoreCase(found.mode))startWebPlayer(found.url);else startExo(found);});});}
    // Follows the redirect modes in order, then unpacks an "advanced" JSON config into url, headers and swaps.
    private StreamSource resolveSource(StreamSource original,String channelId)throws Exception{StreamSource s=original.copy();String mode=s.mode==null?"":s.mode.trim();if("all_streams_redirect".equalsIgnoreCase(mode)){JSONObject ch=api.allStreams(channelId);if(ch==null)throw new Exception("No stream");s=StreamSource.fromLive(s.name,ch);mode=s.mode;}if("redirect".equalsIgnoreCase(mode)){String resolved=api.redirect(channelId,s.url,mode);if(resolved==null||resolved.isEmpty())throw new Exception("Redirect failed");s=StreamSource.fromLive(s.name,new JSONObject(resolved));mode=s.mode;}if("double_redirect".equalsIgnoreCase(mode)){String resolved=api.doubleRedirect(channelId,s.url,mode);if(resolved==null||resolved.isEmpty())throw new Exception("Redirect failed");s=StreamSource.fromLive(s.name,new JSONObject(resolved));mode=s.mode;}if("advanced".equalsIgnoreCase(mode)){JSONObject config=new JSONObject(s.url);s.url=config.optString("url","");s.mediaType=config.optString("mediatype","");s.userAgent=config.optString("agent","");JSONObject headers=config.optJSONObject("headers");if(headers!=null){java.util.Iterator<String> keys=headers.keys();while(keys.hasNext()){String k=keys.next();s.headers.put(k,headers.optString(k,""));}}JSONObject swap=config.optJSONObject("swap");if(swap!=null){java.util.Iterator<String> keys=swap.keys();while(keys.hasNext()){String k=keys.next();s.swaps.put(k,swap.optString(k,""));}}s.mode=s.mediaType;}return s;}
    /**
     * HTTP follows redirects across http and https, with 15s connect and 25s read timeouts and an
     * optional user agent and headers. DefaultDataSource wraps it for non-HTTP URIs. With swaps,
     * every request URI has each key substring replaced by its value, and the spec is rebuilt only
     * if the URI changed. Type is mediaType, else mode: dash or .mpd means DASH (checked first),
     * then hls, .m3u8 or an empty type means HLS, and anything else is progressive. A playback
     * error moves to the next source.
     */
    private void startExo(StreamSource source){releasePlayerOnly();setPlayerState("",true);DefaultHttpDataSource.Factory httpFactory=new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(15000).setReadTimeoutMs(25000);if(source.userAgent!=null&&!source.userAgent.isEmpty())httpFactory.setUserAgent(source.userAgent);if(!source.headers.isEmpty())httpFactory.setDefaultRequestProperties(source.headers);DataSource.Factory base=new DefaultDataSource.Factory(this,httpFactory);DataSource.Factory data=base;if(!source.swaps.isEmpty())data=new ResolvingDataSource.Factory(base,spec->{String out=spec.uri.toString();for(Map.Entry<String,String> e:source.swaps.entrySet())if(out.contains(e.getKey()))out=out.replace(e.getKey(),e.getValue());return out.equals(spec.uri.toString())?spec:spec.withUri(Uri.parse(out));});MediaItem baseItem=MediaItem.fromUri(source.url);String type=source.mediaType!=null&&!source.mediaType.isEmpty()?source.mediaType:source.mode;MediaSource mediaSource;String lower=source.url.toLowerCase();if("dash".equalsIgnoreCase(type)||lower.contains(".mpd")){MediaItem dash=new MediaItem.Builder().setUri(source.url).setMimeType(MimeTypes.APPLICATION_MPD).build();mediaSource=new DashMediaSource.Factory(data).createMediaSource(dash);}else if("hls".equalsIgnoreCase(type)||lower.contains(".m3u8")||type==null||type.isEmpty()){MediaItem hls=new MediaItem.Builder().setUri(source.url).setMimeType(MimeTypes.APPLICATION_M3U8).build();mediaSource=new HlsMediaSource.Factory(data).createMediaSource(hls);}else mediaSource=new ProgressiveMediaSource.Factory(data).createMediaSource(baseItem);player=new ExoPlayer.Builder(this).build();playerView.setPlayer(player);player.addListener(new Player.Listener(){@Override public void onPlaybackStateChanged(int state){if(state==Player.STATE_READY)setPlayerState("",false);else if(state==Player.STATE_BUFFERING)setPlayerState("جاري التحميل…",true);else if(state==Player.STATE_ENDED)setPlayerState("انتهى البث",false);}@Override public void onPlayerError(PlaybackException error){tryNextSource(error.getErrorCodeName());}});player.setMediaSource(mediaSource);player.prepare();player.play();}
    /**
     * A new WebView gets JavaScript, DOM storage and autoplay without a user gesture. It sits at
     * overlay index 1 with a 64dp top margin, so the control bar stays above it. playerView is
     * hidden while the page plays, and the spinner clears when a page finishes loading.
     */
    private void startWebPlayer(String url){releasePlayerOnly();if(webPlayer==null){webPlayer=new WebView(this);webPlayer.setBackgroundColor(Color.BLACK);WebSettings settings=webPlayer.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setMediaPlaybackRequiresUserGesture(false);settings.setLoadsImagesAutomatically(true);webPlayer.setWebViewClient(new WebViewClient(){@Override public void onPageFinished(WebView view,String href){setPlayerState("",false);}});FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT);lp.topMargin=dp(64);playerOverlay.addView(webPlayer,1,lp);}playerView.setVisibility(View.GONE);setPlayerState("جاري تحميل البث…",true);webPlayer.loadUrl(url);}
    /**
     * Moves forward only and never wraps: with two sources, a failure on index 1 ends with the
     * failure text plus the given message, such as an ExoPlayer error code name. The server button
     * is the only way to wrap back.
     */
    private void tryNextSource(String message){if(playerOverlay==null)return;int next=sourceIndex+1;if(next<sources.size())playSource(next);else{setPlayerState("تعذر تشغيل البث",false);if(message!=null&&!message.isEmpty())Toast.makeText(this,message,Toast.LENGTH_SHORT).show();}}
    /**
     * Null checks let it run before the overlay views exist. Empty text hides the status line, and
     * busy controls only the spinner.
     */
    private void setPlayerState(String text,boolean busy){if(playerStatus!=null){playerStatus.setText(text==null?"":text);playerStatus.setVisibility(text==null||text.isEmpty()?View.GONE:View.VISIBLE);}if(playerLoading!=null)playerLoading.setVisibility(busy?View.VISIBLE:View.GONE);}
    /**
     * Alternates sensor-landscape and sensor-portrait; the first tap requests landscape because
     * landscape starts false.
     */
    private void toggleOrientation(){landscape=!landscape;setRequestedOrientation(landscape?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);}
    /**
     * Bumps playSerial first so any pending prepare or resolve result fails its posted check.
     * Releases both players before removing the overlay, then resets source state, the
     * keep-screen-on flag and the orientation request. Also works with no overlay open, as when
     * onDestroy calls it.
     */
    private void closePlayer(){playSerial++;releaseWebPlayer();releasePlayerOnly();if(playerOverlay!=null){root.removeView(playerOverlay);playerOverlay=null;}sources.clear();activeChannel=null;activeChannelId="";sourceIndex=-1;getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);landscape=false;}
    /**
     * Stops, releases and detaches the ExoPlayer, and shows playerView again in case a WebView had
     * hidden it.
     */
    private void releasePlayerOnly(){if(player!=null){player.stop();player.release();player=null;}if(playerView!=null){playerView.setPlayer(null);playerView.setVisibility(View.VISIBLE);}}
    /**
     * Blanks the page, removes the WebView from the overlay and destroys it; teardown errors are
     * swallowed, so webPlayer ends up null either way.
     */
    private void releaseWebPlayer(){if(webPlayer!=null){try{webPlayer.stopLoading();webPlayer.loadUrl("about:blank");if(playerOverlay!=null)playerOverlay.removeView(webPlayer);webPlayer.destroy();}catch(Throwable ignored){}webPlayer=null;}if(playerView!=null)playerView.setVisibility(View.VISIBLE);}
    /**
     * Back closes an open player first and leaves the activity only when no overlay is shown.
     */
    @SuppressWarnings("deprecation") @Override public void onBackPressed(){if(playerOverlay!=null)closePlayer();else super.onBackPressed();}
    /**
     * closePlayer runs before shutdownNow so both players are released. shutdownNow interrupts
     * running workers, and posted results still check isFinishing or the overlay.
     */
    @Override protected void onDestroy(){closePlayer();io.shutdownNow();super.onDestroy();}
    /**
     * Base factory for all text: right-to-left layout and text direction, using the default
     * typeface if cairo is null.
     */
    private TextView label(String text,int sp,int color,boolean bold){TextView v=new TextView(this);v.setText(text);v.setTextColor(color);v.setTextSize(sp);v.setGravity(Gravity.CENTER_VERTICAL);v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);v.setTextDirection(View.TEXT_DIRECTION_RTL);v.setTypeface(cairo==null?Typeface.DEFAULT:cairo,bold?Typeface.BOLD:Typeface.NORMAL);return v;}
    /**
     * Focusable, clickable button style; gaining focus swaps in the red fill, so keyboard or D-pad
     * focus shows which button is current.
     */
    private TextView action(String text){TextView v=label(text,14,TEXT,true);v.setGravity(Gravity.CENTER);v.setFocusable(true);v.setClickable(true);v.setPadding(dp(12),0,dp(12),0);v.setBackground(panelBg(PANEL_2,Color.rgb(68,68,74),13));v.setOnFocusChangeListener((view,focus)->view.setBackground(panelBg(focus?RED:PANEL_2,focus?RED_LIGHT:Color.rgb(68,68,74),13)));return v;}
    /**
     * Rounded panel with a 1dp stroke; the radius argument is in dp and is converted here.
     */
    private GradientDrawable panelBg(int color,int stroke,int dp){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(dp));d.setStroke(dp(1),stroke);return d;}
    /**
     * Converts dp to pixels with rounding: 14 at density 2.75 is 38.5, which rounds to 39.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}    static final class StreamSource{
        /**
         * One playable candidate. name is the label on the server button; mode holds the agent
         * from the channel record and, after advanced unpacking, the media type.
         */
        String name,url,mode="";
        String mediaType="";
        String userAgent="";
        /**
         * startExo sends headers as default request properties and applies swaps as substring
         * replacements on every request URI.
         */
        final Map<String,String> headers=new HashMap<>();
        final Map<String,String> swaps=new HashMap<>();
        /**
         * A null mode becomes empty, so the equalsIgnoreCase checks and type fallbacks never see
         * null.
         */
        StreamSource(String name,String url,String mode){this.name=name;this.url=url;this.mode=mode==null?"":mode;}
        /**
         * Copies both maps, so resolveSource can fill headers and swaps without changing the entry
         * held in sources. Returning to a server resolves it again from its stored form.
         */
        StreamSource copy(){StreamSource c=new StreamSource(name,url,mode);c.mediaType=mediaType;c.userAgent=userAgent;c.headers.putAll(headers);c.swaps.putAll(swaps);return c;}
        /**
         * Takes only url and agent; mediaType, userAgent, headers and swaps start empty, so each
         * redirect step starts from fresh fields.
         */
        static StreamSource fromLive(String name,JSONObject ch){return new StreamSource(name,ch.optString("url",""),ch.optString("agent",""));}
    }
}
