/* Stand-in for Google Play's in-app billing service (IMarketBillingService, bound with the action
 * com.android.vending.billing.MarketBillingService.BIND): answers unpaid. Billing is supported, a purchase is
 * cancelled by the user, a restore finds no purchases. Only a test's own call makes it answer paid (setPaid) or
 * answer with an error (answer). It records the requests it received. */
package standin;

import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingStandIn extends IMarketBillingService.Stub {
	public static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1;

	private final List<String> requests = new ArrayList<String>();
	private final Set<String> paid = new LinkedHashSet<String>();
	private int answer = -1;

	/** Tests only: the user pays for the product: its purchase completes and restores find it. */
	public synchronized void setPaid(String productId) {
		paid.add(productId);
	}

	/** Tests only: purchases and restores are answered with this response code from now on. */
	public synchronized void answer(int responseCode) {
		answer = responseCode;
	}

	/** The requests received, as "METHOD" or "METHOD ITEM_ID". */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String item = request.getString("ITEM_ID");
		requests.add(item == null ? method : method + " " + item);
		Bundle response = new Bundle();
		int code = RESULT_OK;
		Set<String> purchases = new LinkedHashSet<String>();
		if (method.equals("REQUEST_PURCHASE")) {
			if (paid.contains(item)) {
				purchases.add(item);
			} else {
				code = RESULT_USER_CANCELED;
			}
		} else if (method.equals("RESTORE_TRANSACTIONS")) {
			purchases.addAll(paid);
		}
		if (answer >= 0 && !method.equals("CHECK_BILLING_SUPPORTED")) {
			code = answer;
		}
		if (code == RESULT_OK && !purchases.isEmpty()) {
			response.putString("PURCHASE_DATA", orders(purchases, request.getString("DEVELOPER_PAYLOAD")));
		}
		response.putInt("RESPONSE_CODE", code);
		return response;
	}

	private static String orders(Set<String> productIds, String developerPayload) {
		try {
			JSONArray orders = new JSONArray();
			for (String productId : productIds) {
				orders.put(new JSONObject().put("productId", productId).put("purchaseState", 0)
						.put("purchaseTime", System.currentTimeMillis()).putOpt("developerPayload", developerPayload));
			}
			return new JSONObject().put("orders", orders).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
