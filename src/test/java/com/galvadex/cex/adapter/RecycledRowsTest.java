/*
 * Checks four list adapters by building a row for one item and passing that row back as the
 * convert view for a different item. A second item with no image, address, stock or label must
 * then hide or clear what the first item set. Where a picture matters, the test puts a finished
 * picture into the row by hand. The second getView must replace or drop that picture, so a late
 * load for the first item cannot stay on the reused row.
 */
package com.galvadex.cex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvadex.cex.model.Card;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.Product;
import com.galvadex.cityexplorer.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A list row reused for another item shows that item, not what the row showed before. */
@RunWith(RobolectricTestRunner.class)
public class RecycledRowsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ListView parent = new ListView(context);
    /**
     * An image address on the loopback host; a load started for it never reaches a remote server.
     */
    private static final String IMAGE = "http://127.0.0.1:9/a.png";

    /**
     * The adapters read the count from viewCount and the image from category, so the helper fills
     * those two fields.
     */
    private static InboxMessage deal(String left, String image) {
        InboxMessage deal = new InboxMessage();
        deal.setViewCount(left);
        deal.setCategory(image);
        return deal;
    }

    /** The picture a finished load puts in the row's image view. */
    private Drawable loaded(View row, int id) {
        // A 4 by 4 bitmap set straight into the image view stands in for a completed image load.
        Drawable picture = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ((ImageView) row.findViewById(id)).setImageDrawable(picture);
        return picture;
    }

    @Test
    public void dealRows() {
        DealsAdapter deals = new DealsAdapter(context, null, Arrays.asList(deal("-1", ""), deal("12", "")), false);
        // Builds the row for the "-1" deal, then reuses it for the "12" deal; that deal's subtitle
        // must be visible again.
        View row = deals.getView(0, null, parent);
        deals.getView(1, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.deals_item_subtitle).getVisibility());

        DealsAdapter2 merchantDeals = new DealsAdapter2(context, Arrays.asList(deal("5", IMAGE), deal("5", "")));
        row = merchantDeals.getView(0, null, parent);
        Drawable picture = loaded(row, R.id.merchant_deals_item_image);
        // The second merchant deal has an empty image, so its row must not keep the first deal's
        // picture.
        merchantDeals.getView(1, row, parent);
        assertNotSame(picture, ((ImageView) row.findViewById(R.id.merchant_deals_item_image)).getDrawable());
    }

    @Test
    public void cardRows() {
        Card first = new Card();
        first.setNumber("6000100010001");
        first.setImage(IMAGE);
        CoverFlowAdapter cards = new CoverFlowAdapter(context, null);
        // The second card is blank, so its reused row must hide the label and drop the first
        // card's picture.
        cards.setItems(new ArrayList<Card>(Arrays.asList(first, new Card())));
        View row = cards.getView(0, null, parent);
        Drawable picture = loaded(row, R.id.image);
        cards.getView(1, row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.label).getVisibility());
        assertNotSame(picture, ((ImageView) row.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void outletAndSellerRows() {
        Product inStock = new Product();
        inStock.setInStock(true);
        // The second product was never set in stock, so the feature marker the first row showed
        // must be gone.
        StoreListAdapter outlets = new StoreListAdapter(context, Arrays.asList(inStock, new Product()), false);
        View row = outlets.getView(0, null, parent);
        outlets.getView(1, row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.list_merchant_feature).getVisibility());

        // Each seller is an id, name, image and address array; the second has a null image and
        // null address, so its reused row shows an empty address.
        SellerAdapter sellers = new SellerAdapter(context, Arrays.asList(new String[]{"id|1", "Glow Spa", IMAGE, "1 Jalan Satu"}, new String[]{"id|2", "Kopi Corner", null, null}));
        row = sellers.getView(0, null, parent);
        Drawable picture = loaded(row, R.id.list_promotion_detail_sellerImg);
        sellers.getView(1, row, parent);
        assertEquals("", ((TextView) row.findViewById(R.id.list_promotion_detail_sellerAddr)).getText().toString());
        assertNotSame(picture, ((ImageView) row.findViewById(R.id.list_promotion_detail_sellerImg)).getDrawable());
    }
}
