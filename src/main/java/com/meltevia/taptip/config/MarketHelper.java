/*
 * Sends the user to an app store page for this app and lists which store apps are available.
 * listMarketApps asks the package manager for activities in the app-market category.
 * filterInstalledMarkets intersects a list of package names with the installed packages.
 * openMarketDetails fires a market details intent, and openAppMarket calls it with this app's
 * package and a fixed store package.
 */
package com.meltevia.taptip.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class MarketHelper {
    public static void openAppMarket() {
        openMarketDetails(x.app().getPackageName(), "com.tencent.android.qqdownloader");
    }

    public static ArrayList<String> listMarketApps(Context context) {
        ArrayList<String> packageNames = new ArrayList<String>();
        if (context == null) {
            // A null context yields an empty list rather than an exception.
            return packageNames;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_MARKET);
        List<ResolveInfo> marketApps = context.getPackageManager().queryIntentActivities(intent, 0);
        if (marketApps != null && marketApps.size() != 0) {
            int size = marketApps.size();
            String packageName = "";

            // A package with several market activities appears once per activity, so the result
            // may hold duplicates.
            for (int i = 0; i < size; ++i) {
                try {
                    packageName = marketApps.get(i).activityInfo.packageName;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failing entry is skipped rather than aborting the whole scan.
                    packageName = "";
                }
                if (!TextUtils.isEmpty(packageName)) {
                    packageNames.add(packageName);
                }
            }
        }
        return packageNames;
    }

    public static ArrayList<String> filterInstalledMarkets(Context context, ArrayList<String> packages) {
        ArrayList<String> packageNames = new ArrayList<String>();
        if (context == null || packages == null || packages.size() == 0) {
            return packageNames;
        }
        List<PackageInfo> installedAppInfos = context.getPackageManager().getInstalledPackages(0);
        int installedAppCount;
        int marketAppCount;
        installedAppCount = installedAppInfos.size();
        marketAppCount = packages.size();
        String targetPackageName = "";
        String marketPackageName = "";
        // Keeps the order of the given list. The break stops at the first installed match, so each
        // given entry is added at most once, though duplicates in the input stay duplicated.
        for (int i = 0; i < marketAppCount; ++i) {
            for (int j = 0; j < installedAppCount; ++j) {
                marketPackageName = packages.get(i);
                try {
                    targetPackageName = installedAppInfos.get(j).applicationInfo.packageName;
                } catch (Exception e) {
                    e.printStackTrace();
                    targetPackageName = "";
                }
                if (!TextUtils.isEmpty(targetPackageName) && targetPackageName.equals(marketPackageName)) {
                    packageNames.add(targetPackageName);
                    break;
                }
            }
        }
        return packageNames;
    }

    public static void openMarketDetails(String appPackageName, String marketPackageName) {
        try {
            if (!TextUtils.isEmpty(appPackageName)) {
                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                if (!TextUtils.isEmpty(marketPackageName)) {
                    // With no market package, the system picks among the apps that handle market
                    // links.
                    goToMarket.setPackage(marketPackageName);
                }
                // Needed because the activity is started from the application context rather than
                // an activity.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                x.app().startActivity(goToMarket);
            }
        } catch (Exception e) {
            // Any failure to start, such as no activity handling the intent, shows a short toast
            // instead of crashing.
            e.printStackTrace();
            Toast.makeText(x.app(), "未安装应用宝", Toast.LENGTH_SHORT).show();
        }
    }
}
