/*
 * Parses one product-details JSON string into string fields, keeps the raw text for toString, and
 * rewrites the integer micro-unit price as a decimal string with six fractional digits.
 */
package klb.android.GameEngine.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String mJson;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mPriceAmount;
    String mCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPriceAmount = o.optString("price_amount_micros");
        // The last six digits of the micro amount become the fraction. For "1990000" the length is
        // 7, so decimalPart is 1, which splits it into "1" and "990000" and gives "1.990000".
        int length = mPriceAmount.length();
        int decimalPart = length - 6;
        String decimal;
        String real;
        if (decimalPart <= 0) {
            // 6자리 이하
            decimal = String.format("%06d", Integer.parseInt(mPriceAmount));
            real = "0";
        }
        else {
            // 7자리 이상
            real = mPriceAmount.substring(0, decimalPart);
            decimal = mPriceAmount.substring(decimalPart);
        }
        mPriceAmount = real + "." + decimal;
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * Returns the converted decimal form, not the raw micros value.
     */
    public String getPriceAmount() {
        return mPriceAmount;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
