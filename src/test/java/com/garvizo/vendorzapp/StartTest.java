package com.garvizo.vendorzapp;

import android.app.Activity;

import com.garvizo.vendorzapp.activity.LandingPage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppRun {

    @Test
    public void aSingleShopStartsOnItsCatalogue() throws Exception {
        serveShop("11", "available_offers", "0", "super_category_enabled", "0");
        Activity activity = start();
        System.out.println(screen(activity));
        assertEquals(LandingPage.class, activity.getClass());
    }
}
