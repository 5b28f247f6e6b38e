/*
 * Binds a list of Account models into a RecyclerView and chooses, for each row, between a full
 * account card and a placeholder row based on that account's view type. setAccounts replaces the
 * list and triggers a full refresh. getItemViewType, onCreateViewHolder and onBindViewHolder then
 * route each position to a holder, and both holder classes expose their binding through
 * IntegerCallback.onValue. The account card decodes the Base64 description and renders it as HTML
 * or as plain text. Its button hands the account at that position to the ItemCallback given at
 * construction.
 */
package pl.alnedex.mobile2.adapters;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Account;
import pl.alnedex.mobile2.view.MyButton;

public class AccountAdapter extends RecyclerView.Adapter {

    /**
     * Matches a tag-shaped run: an opening angle bracket, then quoted strings or characters other
     * than quotes and angle brackets, then a closing bracket. Only isHtml uses it, to decide
     * whether decoded text goes through Html.fromHtml.
     */
    private static final Pattern htmlTagPattern =
        TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    /**
     * Held by reference to the caller's list. It is null until setAccounts is called, and
     * getItemCount treats that as zero rows.
     */
    private ArrayList<Account> accounts;
    private ItemCallback listener;

    public AccountAdapter(ItemCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns true as soon as one tag-like substring appears anywhere, so text such as "a <b> c"
     * counts as HTML.
     */
    private static boolean isHtml(String str) {
        if (htmlTagPattern != null) {
            final Matcher matcher = htmlTagPattern.matcher(str);
            return matcher.find();
        }
        return false;
    }

    /**
     * notifyDataSetChanged rebinds every visible row. Later edits to the passed list reach the
     * screen only after another notify call.
     */
    public void setAccounts(ArrayList<Account> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    /**
     * Holder for rows whose view type is not 1. Its layout needs no data, so binding does nothing.
     */
    class EmptyAccountHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        EmptyAccountHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onValue(Integer position) {

        }
    }

    class AccountHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View itemView;

        AccountHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
        }

        @Override
        public void onValue(final Integer position) {
            // Every child view is looked up again on each bind instead of being cached in the
            // holder.
            ConstraintLayout konto_item = itemView.findViewById(R.id.konto_item);
            TextView konto_tytul = konto_item.findViewById(R.id.konto_tytul);
            TextView konto_oplata = konto_item.findViewById(R.id.konto_oplata);
            TextView konto_opis = konto_item.findViewById(R.id.konto_opis);
            MyButton otworz_konto_button = konto_item.findViewById(R.id.otworz_konto_button);

            konto_tytul.setText(accounts.get(position).getTitle());
            // The fee is formatted by App.component's clock().formatAmount, and the literal " zł"
            // suffix is appended.
            konto_oplata.setText(App.component.clock().formatAmount(accounts.get(position).getFee()) + " zł");
            // The raw description is set first. The block below overwrites it when decoding
            // succeeds and clears it on any exception.
            konto_opis.setText(accounts.get(position).getDescription());

            // the description is Base64-encoded plain text or HTML
            try {
                // With Base64.DEFAULT, malformed input throws IllegalArgumentException, which
                // lands in the catch and blanks the description.
                byte[] data = Base64.decode(accounts.get(position).getDescription(), Base64.DEFAULT);

                if (isHtml(new String(data))) {
                    String htmlText = new String(data);

                    // Keeps only the text between the first <body> and the next </body>; the
                    // reluctant group with DOTALL spans lines. Example:
                    // "<html><body><p>x</p></body></html>" becomes "<p>x</p>". For
                    // "<body></body>", find() fails because .+ needs a character, so group(1)
                    // throws and the catch blanks the text.
                    if (htmlText.contains("<body>") && htmlText.contains("</body>")) {
                        Pattern pattern = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(htmlText);

                        matcher.find();
                        htmlText = matcher.group(1);
                    }

                    // The two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY exists from API 24
                    // (N). Older devices use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        konto_opis.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        konto_opis.setText(Html.fromHtml(htmlText));
                    }
                } else {
                    konto_opis.setText(new String(data));
                }
            } catch (Exception ex) {
                // Any failure in decoding or parsing leaves the description empty instead of
                // showing the raw encoded text.
                konto_opis.setText("");
            }

            otworz_konto_button.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is read at click time with the position captured at bind, so the
                    // click reports whatever the current list holds at that index.
                    listener.onSelectAccount(accounts.get(position));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        int result = 0;

        if (accounts != null) {
            result = accounts.size();
        }

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // The model picks the layout: 1 gives the account card, and any other value gives the
        // placeholder.
        return accounts.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        RecyclerView.ViewHolder itemViewHolder = null;

        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_client_konto_list_item, parent, false);
            itemViewHolder = new AccountHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_cards_list_item, parent, false);
            itemViewHolder = new EmptyAccountHolder(itemView);
        }

        return itemViewHolder;
    }

    /**
     * Both holder classes created above implement IntegerCallback, so this cast holds for every
     * row kind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback)holder).onValue(position);
    }

}
