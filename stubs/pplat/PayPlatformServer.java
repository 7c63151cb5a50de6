/*
 * Stand-in for the pay platform server that JustPay talks to (a billing service is not rebuilt):
 * HTTP on loopback, POST <address>/pplat.PPlatService/{ListChannels,ListGoods,Order,Deliver,
 * UpdateOrderState} with the JSON that libx.android.billing's Converter reads and writes, errors as
 * {code, message, details:[{message}]}. Channels and goods come from a data file. It answers
 * unpaid: an order is delivered only once markPaid, a test's own call, has marked it.
 */
package pplat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPlatformServer {

    /** Google Play's channel: its orders are paid in the app, so they have no pay page. */
    public static final long GOOGLE_CHANNEL = 2;

    private static final String SERVICE = "/pplat.PPlatService/";

    public static class Order {
        public final String orderId;
        public final JSONObject goods;
        public boolean paid;
        public boolean delivered;
        /** Each UpdateOrderState report, as "code:msg". */
        public final List<String> states = new ArrayList<>();

        Order(String orderId, JSONObject goods) {
            this.orderId = orderId;
            this.goods = goods;
        }
    }

    /** A request the server refuses, answered with a status and an error body. */
    private static class Refusal extends Exception {
        final int status;
        final int code;

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final JSONArray channels;
    private final Map<String, Order> orders = new HashMap<>();
    private Order lastOrder;
    private final HttpServer server;

    public PayPlatformServer(File data, int port) throws IOException, JSONException {
        channels = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("channels");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public String start() {
        server.start();
        return address();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Order order(String orderId) {
        return orders.get(orderId);
    }

    public synchronized Order lastOrder() {
        return lastOrder;
    }

    /** The payment went through: from here on the order can be delivered. */
    public synchronized void markPaid(String orderId) {
        orders.get(orderId).paid = true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String contentType = "application/json";
        String answer;
        try {
            if (path.startsWith("/pay/")) {
                Order order;
                synchronized (this) {
                    order = find(path.substring("/pay/".length()));
                }
                contentType = "text/html; charset=utf-8";
                answer = "<html><head><title>Pay</title></head><body>Order " + order.orderId + ": "
                        + order.goods.getString("name") + ", " + order.goods.getString("priceDesc") + "</body></html>";
            } else if (path.startsWith(SERVICE) && "POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                answer = call(path.substring(SERVICE.length()), request).toString();
            } else {
                throw new Refusal(404, 12, "no such method: " + path);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = error(refusal.code, refusal.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error(3, "invalid request: " + e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message)
                    .put("details", new JSONArray().put(new JSONObject().put("message", message))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized JSONObject call(String method, JSONObject request) throws JSONException, Refusal {
        switch (method) {
            case "ListChannels": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject channel = new JSONObject(channels.getJSONObject(i).toString());
                    channel.remove("goods");
                    list.put(channel);
                }
                return new JSONObject().put("channels", list).put("maxDiscount", "");
            }
            case "ListGoods": {
                JSONObject filter = request.optJSONObject("filter");
                JSONArray goods = channel(request.getLong("channelId")).getJSONArray("goods");
                JSONArray list = new JSONArray();
                for (int i = 0; i < goods.length(); i++) {
                    JSONObject item = goods.getJSONObject(i);
                    if (item.getInt("kind") != request.optInt("kind", 0))
                        continue;
                    if (filter != null && item.getInt("catagory") != filter.getInt("catagory"))
                        continue;
                    list.put(item);
                }
                return new JSONObject().put("goods", list);
            }
            case "Order": {
                long channelId = request.getLong("channelId");
                JSONObject goods = goods(channel(channelId), request.getInt("goodsId"));
                Order order = new Order("PO" + (100000 + orders.size() + 1), goods);
                orders.put(order.orderId, order);
                lastOrder = order;
                String prepUrl = channelId == GOOGLE_CHANNEL ? "" : address() + "/pay/" + order.orderId;
                return new JSONObject().put("orderId", order.orderId).put("prepUrl", prepUrl).put("completeNotifyUrl", "");
            }
            case "Deliver": {
                Order order = find(request.getString("orderId"));
                if (!order.paid)
                    throw new Refusal(400, 9, "order " + order.orderId + " is not paid");
                if (order.delivered)
                    throw new Refusal(409, 6, "order " + order.orderId + " is already delivered");
                order.delivered = true;
                return new JSONObject().put("orderId", order.orderId).put("txId", request.optString("txId"));
            }
            case "UpdateOrderState": {
                Order order = find(request.getString("orderId"));
                order.states.add(request.optString("code") + ":" + request.optString("msg"));
                return new JSONObject().put("orderId", order.orderId);
            }
            default:
                throw new Refusal(404, 12, "no such method: " + method);
        }
    }

    private Order find(String orderId) throws Refusal {
        Order order = orders.get(orderId);
        if (order == null)
            throw new Refusal(404, 5, "order " + orderId + " not found");
        return order;
    }

    private JSONObject channel(long channelId) throws JSONException, Refusal {
        for (int i = 0; i < channels.length(); i++)
            if (channels.getJSONObject(i).getLong("channelId") == channelId)
                return channels.getJSONObject(i);
        throw new Refusal(404, 5, "channel " + channelId + " not found");
    }

    private static JSONObject goods(JSONObject channel, int goodsId) throws JSONException, Refusal {
        JSONArray goods = channel.getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++)
            if (goods.getJSONObject(i).getInt("goodsId") == goodsId)
                return goods.getJSONObject(i);
        throw new Refusal(404, 5, "goods " + goodsId + " not found");
    }
}
