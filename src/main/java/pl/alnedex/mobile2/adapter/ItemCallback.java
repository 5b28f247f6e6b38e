/*
 * Callbacks for a search query, for choosing an Account, and for choosing a SearchPage.
 */
package pl.alnedex.mobile2.adapter;

import pl.alnedex.mobile2.model.Account;
import pl.alnedex.mobile2.model.SearchPage;

public interface ItemCallback {
    void onQuery(String query);
    void onSelectAccount(Account account);
    void onSelectItem(SearchPage item);
}
