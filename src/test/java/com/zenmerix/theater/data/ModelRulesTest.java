/*
 * Checks the display text and flags that the model classes derive after Gson parses server-shaped
 * JSON: order labels, actions and logistics, message ownership, video counts and durations,
 * product prices, sale and media defaults, and category activity. The default locale is set to
 * Germany before each test and restored afterwards, so prices are checked under comma decimals.
 */
package com.zenmerix.theater.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zenmerix.theater.data.model.Category;
import com.zenmerix.theater.data.model.Message;
import com.zenmerix.theater.data.model.Order;
import com.zenmerix.theater.data.model.Product;
import com.zenmerix.theater.data.model.Video;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the screens rest on, read from JSON as the server sends it. */
public class ModelRulesTest {
    private final Gson gson = new Gson();
    private Locale locale;

    /**
     * Every single quote becomes a double quote before parsing, so test JSON cannot hold a literal
     * apostrophe.
     */
    private <T> T json(String text, Class<T> type) {
        return gson.fromJson(text.replace('\'', '"'), type);
    }

    @Before
    public void commaLocale() {
        // Prices must keep the dot on devices whose language writes decimals with a comma.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
    }

    @After
    public void restoreLocale() {
        // This runs even after a failing test, so the German default does not reach later tests.
        Locale.setDefault(locale);
    }

    @Test
    public void orderStatusRulesLogisticsAndPrice() {
        // Each row holds a status, its label and an action: "pay" means only isPending holds,
        // "track" means only canTrackLogistics holds, and an empty action means neither.
        String[][] cases = {
                {"pending", "待支付", "pay"}, {"paid", "待发货", "track"}, {"shipped", "已发货", "track"},
                {"delivered", "已签收", "track"}, {"completed", "已完成", "track"}, {"cancelled", "已取消", ""}};
        for (String[] c : cases) {
            Order order = json("{'id':3,'status':'" + c[0] + "','total_price':1234.5}", Order.class);
            assertEquals(c[0], c[1], order.getStatusText());
            assertEquals(c[0], c[2].equals("pay"), order.isPending());
            assertEquals(c[0], c[2].equals("track"), order.canTrackLogistics());
            // The value 1234.5 must render as ¥1234.50, with two decimals and a dot despite the
            // German locale.
            assertEquals("¥1234.50", order.getTotalPriceFormatted());
        }
        // A status missing from the table falls back to its raw string as the label.
        assertEquals("refunded", json("{'status':'refunded'}", Order.class).getStatusText());

        // A tracking number of only spaces plus a message does not count as logistics.
        assertFalse(json("{'status':'paid','tracking_number':'  ','logistics_message':'等待'}", Order.class).hasLogistics());
        assertTrue(json("{'status':'shipped','tracking_number':'SF1'}", Order.class).hasLogistics());
        // Even with a null tracking number, a latest step alone makes hasLogistics true.
        Order stepOnly = json("{'status':'shipped','tracking_number':null,'latest_logistics':{'context':'已揽收'}}", Order.class);
        assertTrue(stepOnly.hasLogistics());
        assertEquals("已揽收", stepOnly.getLatestLogistics().getContext());
        assertNull(json("{'status':'paid','latest_logistics':null}", Order.class).getLatestLogistics());
    }

    @Test
    public void messageIsFromMeBySender() {
        // Ownership follows sender_id: sender 7 is from user 7 but not user 1, and being the
        // receiver does not count.
        Message toService = json("{'id':9,'sender_id':7,'receiver_id':0,'content':'在吗'}", Message.class);
        assertTrue(toService.isFromMe(7));
        assertFalse(toService.isFromMe(1));
        assertFalse(json("{'id':10,'sender_id':1,'receiver_id':7}", Message.class).isFromMe(7));
    }

    @Test
    public void videoViewsAndDurationFormats() {
        // Counts below 10000 stay as digits, for example 12345 gives 1.2万, and 3000000000, which
        // is above the int range, gives 30.0亿.
        String[][] views = {{"9999", "9999"}, {"10000", "1.0万"}, {"12345", "1.2万"},
                {"100000000", "1.0亿"}, {"150000000", "1.5亿"}, {"3000000000", "30.0亿"}};
        for (String[] v : views) {
            assertEquals(v[1], json("{'views':" + v[0] + "}", Video.class).getViewsFormatted());
        }
        // Under an hour the format is mm:ss, so 65 gives 01:05, and from an hour it is h:mm:ss, so
        // 3725 gives 1:02:05.
        String[][] durations = {{"0", "00:00"}, {"65", "01:05"}, {"3599", "59:59"}, {"3725", "1:02:05"}};
        for (String[] d : durations) {
            assertEquals(d[1], json("{'duration':" + d[0] + "}", Video.class).getDurationFormatted());
        }
    }

    @Test
    public void productPriceSaleFlagsAndMediaFallbacks() {
        Product full = json("{'id':1,'price':12.5,'stock':3,'is_on_sale':false,'images':['a.png'],'videos':['v.mp4']}", Product.class);
        assertEquals("¥12.50", full.getPriceFormatted());
        assertFalse(full.isOnSale());

        // With only id and price, the product counts as on sale and its media lists are empty
        // rather than null.
        Product bare = json("{'id':2,'price':199}", Product.class);
        assertEquals("¥199.00", bare.getPriceFormatted());
        assertTrue(bare.isOnSale());
        assertTrue(bare.getImages().isEmpty() && bare.getVideos().isEmpty());

        // The shop drops inactive categories; one without the flag stays.
        assertTrue(json("{'id':1,'name':'数码'}", Category.class).isActive());
        assertFalse(json("{'id':4,'is_active':false}", Category.class).isActive());
    }
}
