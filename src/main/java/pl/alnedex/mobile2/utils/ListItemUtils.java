/*
 * Turns timestamped records into one flat list for an adapter. Each distinct timestamp gets a Link
 * header carrying the formatted date, followed by that timestamp's records, and the apply methods
 * then set view types on headers and rows for the chosen list style. The history pair handles
 * History rows and the blockade pair handles HistoryItem rows; UiHelpers.Companion calls each
 * build method and then its apply method.
 */
package pl.alnedex.mobile2.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import pl.alnedex.mobile2.adapter.TimestampSource;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.HistoryItem;
import pl.alnedex.mobile2.model.Link;
import pl.alnedex.mobile2.model.ListItemBase;

public class ListItemUtils {

    public static <T extends TimestampSource> ArrayList<ListItemBase> buildHistoryItems(ArrayList<T> operacje) {
        // Groups keep the order in which each timestamp first appears in the input, because
        // groupByTimestamp fills a LinkedHashMap.
        Map<Long, List<T>> operationsMap = UiHelpers.COMPANION.groupByTimestamp(operacje);

        ArrayList<ListItemBase> itemsResult = new ArrayList<>();

        for (Long key : operationsMap.keySet()) {
            Link datePrefixItem = new Link();
            Date date = DateFormats.toDate(key);

            datePrefixItem.setUrl(DateFormats.formatDateWithDay(date));
            datePrefixItem.setName(DateFormats.formatDate(date));

            itemsResult.add(datePrefixItem);
            // The cast holds because groupByTimestamp stores each group as an ArrayList, and get
            // cannot return null for a key taken from keySet.
            itemsResult.addAll((ArrayList) Objects.requireNonNull(operationsMap.get(key)));
        }

        return itemsResult;
    }

    public static void applyListType(ArrayList<ListItemBase> items, ListItemBase.ListItemType listType) {
        Integer mainType = -1;
        Integer headerType = -1;

        // SMALL_LIST and EXTENDED_LIST pick a row type and a header type. NO_OPERATIONS,
        // ONLY_ACCOUNT_NAME and any other value leave both at -1, so the method returns right
        // after the switch.
        switch (listType) {
            case SMALL_LIST:
                mainType = ListItemBase.TYPE_SMALL_LIST_MAIN_ITEM;
                headerType = ListItemBase.TYPE_SMALL_LIST_HEADER;
                break;
            case EXTENDED_LIST:
                mainType = ListItemBase.TYPE_EXTENDED_LIST_MAIN_ITEM;
                headerType = ListItemBase.TYPE_EXTENDED_LIST_HEADER;
                break;
            case NO_OPERATIONS:
                // Only the first element is retyped; an empty list is left as it is.
                if (items.size() > 0) {
                    items.get(0).setType(ListItemBase.TYPE_NO_OPERATIONS);
                }

                break;
            case ONLY_ACCOUNT_NAME:
                for (ListItemBase item : items) {
                    item.setType(ListItemBase.ONLY_ACCOUNT_NAME);
                }

                break;
        }

        if (mainType == -1 || headerType == -1 || items == null) {
            return;
        }

        for (ListItemBase item : items) {
            // Only History rows and Link headers change; entries of any other class keep their
            // type.
            if (item instanceof History) {
                ((History) item).type = mainType;
            } else if (item instanceof Link) {
                ((Link) item).type = headerType;
            }
        }
    }

    public static <T extends TimestampSource> ArrayList<ListItemBase> buildBlockadeItems(
            ArrayList<T> blokady) {
        ArrayList<ListItemBase> itemsResult = new ArrayList<>();
        // Any failure while grouping or building is printed, and the headers and rows added so far
        // are returned, so the result can be partial or empty.
        try {
            Map<Long, List<T>> historyItemMap = UiHelpers.COMPANION.groupByTimestamp(blokady);

            for (Long key : historyItemMap.keySet()) {
                Link datePrefixItem = new Link();
                Date date = DateFormats.toDate(key);

                datePrefixItem.setUrl(DateFormats.formatDateWithDay(date));
                datePrefixItem.setName(DateFormats.formatDate(date));

                itemsResult.add(datePrefixItem);
                itemsResult.addAll((ArrayList) Objects.requireNonNull(historyItemMap.get(key)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemsResult;
    }

    public static void applyBlockadeType(ArrayList<ListItemBase> items,
                                         ListItemBase.ListItemType listType) {
        Integer mainType = -1;
        Integer headerType = -1;

        switch (listType) {
            case SMALL_LIST:
                mainType = ListItemBase.TYPE_SMALL_LIST_MAIN_ITEM;
                headerType = ListItemBase.TYPE_SMALL_LIST_HEADER;
                break;
            case EXTENDED_LIST:
                mainType = ListItemBase.TYPE_EXTENDED_LIST_MAIN_ITEM;
                headerType = ListItemBase.TYPE_EXTENDED_LIST_HEADER;
                break;
            case NO_OPERATIONS:
                if (items.size() > 0) {
                    items.get(0).setType(ListItemBase.TYPE_NO_OPERATIONS);
                }

                break;
            case ONLY_ACCOUNT_NAME:
                for (ListItemBase item : items) {
                    item.setType(ListItemBase.ONLY_ACCOUNT_NAME);
                }
                break;
        }

        if (mainType == -1 || headerType == -1 || items == null) {
            return;
        }

        for (ListItemBase item : items) {
            // Rows are matched as HistoryItem here, rather than History as in applyListType.
            if (item instanceof HistoryItem) {
                ((HistoryItem) item).type = mainType;
            } else if (item instanceof Link) {
                ((Link) item).type = headerType;
            }
        }
    }
}
