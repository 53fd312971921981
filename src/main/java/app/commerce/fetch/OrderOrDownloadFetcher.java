/*
 * Fetches data for a single id through the owner's CommerceApi. Mode 0 asks for a download grant
 * on a license and returns a MapDescriptor. Any other mode fetches the order with that id. In both
 * paths, the string given to fetch is passed on as the third argument of requestJson.
 */
package app.commerce.fetch;

import app.route.CommerceApi;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderOrDownloadFetcher implements Fetcher {
    public final DeviceEnroller owner;
    public final String id;
    /**
     * 0 selects the license download-grant path; every other value selects the order lookup.
     */
    public final int mode;

    public OrderOrDownloadFetcher(DeviceEnroller owner, String id, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final Object fetch(String str) throws IOException, JSONException {
        switch (this.mode) {
            case 0: {
                CommerceApi api = this.owner.store;
                String id = this.id;
                // The id is checked before it is joined into the request path.
                CommerceApi.requireUuid(id, "license id");
                JSONObject json = api.requestJson(
                        "POST",
                        "/licenses/" + id
                                + "/download-grant",
                        str,
                        null,
                        null);
                String url = json.getString("url");
                // expires_at and, further down, map_version are read only so that a missing field
                // fails the grant with JSONException; their values are discarded.
                json.getString("expires_at");
                long size = json.getLong("size");
                // The hash and the container id are lowercased, so the descriptor holds lowercase
                // text whatever case the server sent.
                String sha256 = json.getString("sha256").toLowerCase();
                String containerId = json.getString("container_id").toLowerCase();
                String productCode = json.getString("product_code");
                json.getString("map_version");
                return new MapDescriptor(
                        size,
                        url,
                        sha256,
                        containerId,
                        productCode);
            }
            default: {
                CommerceApi api = this.owner.store;
                String id = this.id;
                CommerceApi.requireUuid(id, "order id");
                // The raw JSON is turned into the returned object by parseOrder, not in this
                // class.
                return CommerceApi.parseOrder(api.requestJson("GET", "/orders/" + id, str, null, null));
            }
        }
    }
}
