package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the app, from a JSON array of page objects; tab pages are those marked "tab".
 */
public class PagesModel {

    private final List<PageModel> pages = new ArrayList<>();
    private final List<PageModel> tabPages = new ArrayList<>();

    public PagesModel(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject page = array.optJSONObject(i);
            if (page != null) {
                PageModel model = new PageModel(page);
                pages.add(model);
                if (model.isTab()) {
                    tabPages.add(model);
                }
            }
        }
    }

    public List<PageModel> getPages() {
        return pages;
    }

    public List<PageModel> getTabPages() {
        return tabPages;
    }

    /** The first page of that type, null when none. */
    public PageModel getPage(PageModel.Type type) {
        for (PageModel page : pages) {
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }
}
