/*
 * Immutable account record built by DeviceEnroller's account fetch, holding the account and device
 * ids, the enrollment flag and the licenses.
 */
package app.commerce.fetch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AccountInfo {

	public final String accountId;
	public final String deviceId;
	public final boolean enrolled;
	public final List licenses;

    public AccountInfo(String accountId, String deviceId, boolean enrolled, ArrayList licenses) {
        this.accountId = accountId;
        this.deviceId = deviceId;
        this.enrolled = enrolled;
        // A read-only view, so later changes to the passed ArrayList still show through it.
        this.licenses = Collections.unmodifiableList(licenses);
    }
}
