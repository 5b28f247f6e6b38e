package pl.alnedex.mobile2.model;

import java.util.ArrayList;

/**
 * The before-login settings of every stored bank, kept as Gson JSON under key "0" in
 * SecurePreferences: one TransferSettings per bank.
 */
public class ItemList {

    private ArrayList<TransferSettings> items = new ArrayList<>();

    public ItemList() {}

    public ArrayList<TransferSettings> getItems() {
        return items;
    }
}
