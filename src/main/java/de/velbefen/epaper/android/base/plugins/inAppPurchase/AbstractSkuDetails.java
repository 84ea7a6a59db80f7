/*
 * Holds the store price, SKU and product type that a backend attaches to a purchase option;
 * toString joins all three for logging.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase;

abstract public class AbstractSkuDetails {

  protected String mPrice;
  protected String mSku;
  protected String mType;

  public void setPrice(final String price) {
    mPrice = price;
  }

  public String getPrice() {
    return mPrice;
  }

  public String getType() {
    return mType;
  }

  public void setType(String type) {
    mType = type;
  }

  public String getSku() {
    return mSku;
  }

  public void setSku(String sku) {
    mSku = sku;
  }

  @Override
  public String toString() {
    return "price :" + mPrice + ", sku :" + mSku + ", type :" + mType;
  }
}
