/*
 * Connects the game to the JustPay billing library, and SendToJava routes the "init" and "buy"
 * calls to it. Init stores ids and credentials from the game's map, restarts JustPay with options
 * built from them and the device locale, and then asks for the payment channels. After the
 * channels arrive, the consumable goods of each channel are fetched one channel at a time, and
 * once every request has answered, the collected lists go to the game as JSON. BuyGood finds the
 * chosen channel and good in those lists and starts an order. The Kotlin suspend calls are driven
 * from Java through hand-written continuations.
 */
package com.unity3d.player.SDK;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityToNative;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.GlobalScope;

import libx.android.billing.JustPay;
import libx.android.billing.JustPayOptions;
import libx.android.billing.base.model.api.DeliverResponse;
import libx.android.billing.base.model.api.Goods;
import libx.android.billing.base.model.api.GoodsFilter;
import libx.android.billing.base.model.api.GoodsKind;
import libx.android.billing.base.model.api.ListChannelsResponse;
import libx.android.billing.base.model.api.ListGoodsResponse;
import libx.android.billing.base.model.api.PChannel;
import libx.android.billing.base.model.api.PurchaseParams;
import libx.android.billing.base.utils.JustResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDK_JustPay
{

    /**
     * Init replaces DID, UID, PCRED and PHOST from the game's map, while APPID and PDID go
     * unchanged into the options builder.
     */
    public static String  DID  = "";
    public static String  UID  = ""; //用户在app内的id
    public static String  APPID= "YOUR_JUSTPAY_APP_ID";
    public static String  PCRED= "";
    public static String  PHOST= "";
    public static String  PDID = "1003";
    /**
     * Stays null until the first successful channel list arrives. After that it keeps the last
     * list received, because Init does not clear it.
     */
    private static List<PChannel> channels = null;
    /**
     * Maps a channel id to its goods. Only channels whose goods request succeeded have an entry,
     * and each Init empties the map.
     */
    private static Map<Long, List<Goods>> goods_map = new HashMap<Long, List<Goods>>();

    /**
     * The name is lowercased first, so "Buy" and "BUY" both reach BuyGood. Names that match no
     * case are ignored.
     */
    public static void SendToJava(String _methodname, Map<String, String> _data)
    {
        String methodname = _methodname.toLowerCase(Locale.ENGLISH);
        switch (methodname)
        {
            case "init":
                Init(_data);
                break;
            case "buy":
                BuyGood(_data);
                break;
        }
    }

    /**
     * Reads the keys "pcred", "phost", "uid" and "did", and a missing key stores null.
     */
    public static void Init(Map<String, String> _data){
        Log.i("JustPay","初始化JustPay================");
        PCRED= _data.get("pcred");
        PHOST= _data.get("phost");
        UID=_data.get("uid");
        DID=_data.get("did");

        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();
        // The library is shut down and the goods cleared before setup, so a repeated Init starts
        // from fresh options and no goods from the earlier setup remain.
        JustPay.INSTANCE.shutdown();
        goods_map.clear();

        JustPayOptions.Builder builder = new JustPayOptions.Builder();
        builder.appContext(UnityPlayerActivity.context);
        builder.apiHost(PHOST);//api host:
        builder.pdid(PDID);
        builder.appID(APPID);
        builder.pcred(PCRED);
        builder.uid(UID);//在app內的用戶ID，
        builder.deviceID(DID);

        builder.region(country);//編碼請參考ISO 3166-1 alpha-2 country code list
        builder.lang(lang);//編碼請參考ISO 639-1  language code definition

        // The purchase check starts after 0 ms and repeats every 5 minutes, which is 300000 ms.
        builder.checkPurchaseDelayMillis(TimeUnit.MINUTES.toMillis(0));
        builder.checkPurchasePeriodMillis(TimeUnit.MINUTES.toMillis(5));
        Log.i("JustPay","SetUP:"+UID);
        JustPay.INSTANCE.setup(builder.build());
        // Each delivery callback logs a purchase-success event and then one tier event chosen from
        // lastCoin: 250 or less is small, 251 to 2500 is middle, and more is large. For example, a
        // good with ticket "300" gives "Middle one change".
        JustPay.INSTANCE.setListener(new JustPay.Listener() {
            @Override
            public void onDeliveryResult(JustResult<DeliverResponse> result) {
                Log.i("JustPay","支付成功");

                SDK_AppsFlyer.LogEvent("Purchase success",new HashMap<String, String>());
                if(lastCoin<=250)
                    SDK_AppsFlyer.LogEvent("Small one change",new HashMap<String, String>());
                else if(lastCoin<=2500)
                    SDK_AppsFlyer.LogEvent("Middle one change",new HashMap<String, String>());
                else
                    SDK_AppsFlyer.LogEvent("Large level change",new HashMap<String, String>());
            }

            @Override
            public void onPurchasesError(JustResult<Object> result) {
                Log.i("JustPay","支付失败");
            }
        });


        // Fetching the channels is asynchronous, so Init returns before any channel or goods data
        // exists.
        init_channels();
    }

    private static void init_channels()
    {
        Continuation<JustResult<ListChannelsResponse>> onChannels = new Continuation<JustResult<ListChannelsResponse>>() {
            @Override
            public CoroutineContext getContext() {
                return GlobalScope.INSTANCE.getCoroutineContext();
            }

            @Override
            public void resumeWith(Object o) {
                // A successful resumption carries the JustResult itself, and anything else passed
                // in is ignored. A failed list is only logged, so no goods request follows and the
                // game gets no goods message.
                if(o instanceof JustResult)
                {
                    JustResult<ListChannelsResponse> t = (JustResult<ListChannelsResponse>)o;
                    if(t.getSuccess()) {
                        Log.d("JustPay", "初始化Channel成功" + t.getData().toString());
                        channels = t.getData().getChannels();
                        init_goods();
                    }
                    else
                        Log.d("JustPay", "初始化Channel失败" + t.getErrorMsg());
                }
            }
        };
        // Without this call, a channels() call that finishes without suspending would never reach
        // onChannels.
        resumeIfDone(onChannels, JustPay.INSTANCE.channels(onChannels));
    }
    /**
     * Counts the goods requests that have answered, and also serves as the index of the next
     * channel to ask. With 3 channels, answers 1 and 2 request channels 1 and 2, and answer 3
     * reaches 3 >= 3 and calls onInitFInish.
     */
    private static int finish_count = 0;
    private static void init_goods()
    {
        finish_count = 0;
        // With an empty channel list, nothing is requested and onInitFInish never runs.
        if(channels.size()>0)
            request_goods(0);
    }

    /**
     * Asks for the goods of channel i, and of the next channel once these arrive: the API cancels
     * a goods request still running when another one starts.
     */
    private static void request_goods(int i)
    {
        PChannel c = channels.get(i);
        Continuation<JustResult<ListGoodsResponse>> onGoods =
                new Continuation<JustResult<ListGoodsResponse>>() {
                    @Override
                    public CoroutineContext getContext() {
                        return GlobalScope.INSTANCE.getCoroutineContext();
                    }

                    @Override
                    public void resumeWith(Object o) {
                        // The count goes up before the result is checked, so a failed request
                        // still moves the chain on to the next channel instead of stalling it.
                        finish_count++;
                        if(o instanceof JustResult) {
                            JustResult<ListGoodsResponse> t = (JustResult<ListGoodsResponse>) o;
                            if (t.getSuccess()) {
                                // The channel c captured when the request was made is the key, so
                                // each list is stored under the channel it was asked for. A
                                // repeated id replaces the earlier list.
                                goods_map.put(c.getChannelId(), t.getData().getGoods());
                                Log.d("JustPay", "获取货物：" + t.getData().toString());
                            } else
                                Log.d("JustPay", "获取失败："+t.getErrorMsg());
                        }
                        else if(o instanceof Result)
                        {
                            Log.d("JustPay", "获取失败："+o);
                        }

                        if(finish_count>=channels.size())
                            onInitFInish();
                        else
                            request_goods(finish_count);
                    }
                };
        resumeIfDone(onGoods, JustPay.INSTANCE.goods(c.getChannelId(), c.getMethodId(), GoodsKind.CONSUMABLE,
                new GoodsFilter(1), onGoods));
    }

    /**
     * Builds one key per channel id, written as a string and holding an array of goods objects,
     * plus a "channels" array of those ids in channel order. Channels without stored goods are
     * left out of both.
     */
    private static void onInitFInish(){
        //上层取的数据，传给unity处理c#层
        JSONObject data = new JSONObject();
        try {


            JSONArray channelsArr  =new JSONArray();
            for (int i = 0; i<channels.size();i++) {


                PChannel channel = channels.get(i);
                List<Goods> goods = goods_map.get(channel.getChannelId());
                if(goods==null) continue;
                JSONArray content = new JSONArray();

                for (int j = 0; j<goods.size();j++) {
                    Goods good = goods.get(j);
                    // Each item is parsed from the good's toString text, so a text that is not a
                    // JSON object throws and ends the loop.
                    JSONObject item = new JSONObject(good.toString());
                    // An empty channel price falls back to the price description. For example,
                    // channelPrice "" makes gPrice the priceDesc.
                    if(!"".equals(good.getChannelPrice()))
                        item.put("gPrice",good.getChannelPrice());
                    else
                        item.put("gPrice",good.getPriceDesc());
                    content.put(item);
                }
                channelsArr.put(channel.getChannelId());
                data.put(""+channel.getChannelId(),content);
            }
            data.put("channels",channelsArr);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The message is sent even after a JSONException, with whatever entries were built before
        // the exception.
        UnityToNative.SendToGame("justpay","init_goods",data);
    }


    /**
     * lastCoin holds the ticket value of the last order reported paid and is 0 before one exists.
     * finalGood is the good of the latest BuyGood call, and the pay callback reads this field
     * rather than the good it started with.
     */
    private static int lastCoin = 0;
    private static Goods finalGood = null;
    /**
     * Expects "goods_id" and "channel_id" as decimal strings, and parsing throws
     * NumberFormatException otherwise. The method returns silently when the channel is unknown,
     * when it has no goods list, or when the list has no good with that id.
     */
    public static void BuyGood(Map<String, String> _data){
        PurchaseParams data = new PurchaseParams();
        Log.d("justpay",_data.get("goods_id"));
        int goods_id = Integer.parseInt(_data.get("goods_id"));
        long channel_id = Long.parseLong(_data.get("channel_id"));
        PChannel channel = null;

        for(int i=0;i<channels.size();i++)
        {
            if(channels.get(i).getChannelId()==channel_id)
            {
                channel = channels.get(i);
                break;
            }
        }

        if(channel==null)
            return;

        List<Goods> goods_temp = goods_map.get(channel_id);
        if(goods_temp==null)
            return;
        Goods final_goods = null;
        for(int i=0;i<goods_temp.size();i++)
        {
            if(goods_temp.get(i).getGoodsId()==goods_id)
            {
                final_goods = goods_temp.get(i);
                break;
            }
        }

        if(final_goods==null)
            return;

        data.setChannelId(channel.getChannelId());
        data.setMethodId(channel.getMethodId());
        data.setGoods(final_goods);
        finalGood = final_goods;
        Map<String, String> eMap = new HashMap<String, String>();
        // The "Purchase" event is logged before the order starts, so it counts attempts as well as
        // completed purchases.
        SDK_AppsFlyer.LogEvent("Purchase",eMap);
        Continuation<JustResult<Object>> onPaid = new Continuation<JustResult<Object>>() {
            @Override
            public CoroutineContext getContext() {
                return GlobalScope.INSTANCE.getCoroutineContext();
            }

            @Override
            public void resumeWith(Object o) {
                if(o instanceof JustResult)
                {
                    JustResult<Object> t = (JustResult<Object>)o;
                    if(t.getSuccess()) {
                        Log.d("JustPay", "交易成功：" + t.getData());
                        // The ticket of the good must be an integer string. Its value chooses the
                        // tier event in onDeliveryResult.
                        lastCoin = Integer.parseInt(finalGood.getTicket());
                    }
                    else
                        Log.d("JustPay", "交易失败："+t.getErrorMsg());
                }
            }
        };
        resumeIfDone(onPaid, JustPay.INSTANCE.orderAndPay(UnityPlayerActivity.context, data, onPaid));
    }

    /**
     * A suspend function called from Java returns its result at once when it finished without
     * suspending, and then never resumes the continuation: this hands that result on to it.
     */
    private static <T> void resumeIfDone(Continuation<T> continuation, Object result) {
        // Any value other than the suspended marker is the finished result, so the continuation is
        // resumed with it here.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED())
            continuation.resumeWith(result);
    }

}
