package app.request3;

import app.chat.ServerUrls;
import app.request.JsonRequest;
import app.request.LoginRequest;

import contacts.ContactEntry;

import java.net.URLEncoder;
import java.util.List;

/**
 * Uploads the phone book's numbers for matching. The reply's "d" lists the matches as {h user id,
 * st status, d the number as sent}, and "j" is the sync version.
 */
public class GetContactsFriendReq extends JsonRequest {

    public GetContactsFriendReq(String region, List entries) {
        super(true, true);
        try {
            requestHelper.putString("gt", "get_contacts_friend");
            StringBuilder numbers = new StringBuilder();
            for (Object o : entries) {
                for (String number : ((ContactEntry) o).numbers) {
                    if (numbers.length() > 0) {
                        numbers.append(",");
                    }
                    numbers.append(number);
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("c").append("=").append(URLEncoder.encode(region == null ? "" : region, "UTF-8")).append("&");
            sb.append("d").append("=").append(URLEncoder.encode(numbers.toString(), "UTF-8")).append("&");
            requestHelper.putString("ed", LoginRequest.encodeRequest(sb.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "sop";
    }
}
