/*
 * Stores and reads objects as attributes of the current HTTP request from GeneralUtils.getRequest,
 * so values live only for that request. With no current request, reads return null and writes are
 * silently dropped. clear removes only the two fixed config attributes, and anything else stored
 * through put stays.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import jakarta.servlet.http.HttpServletRequest;

public class GenericRequestCacheableHelper {
    public static Object getObject(String key) {
        HttpServletRequest request = GeneralUtils.getRequest();
        return myGetObject(key, request);
    }

    private static Object myGetObject(String key, HttpServletRequest request) {
        if (request != null) {
            Object obj = request.getAttribute(key);
            return obj;
        }
        return null;
    }
    public static void put(String key, Object obj) {
        HttpServletRequest request = GeneralUtils.getRequest();
        myPut(key, request, obj);
    }

    private static void myPut(String key, HttpServletRequest request, Object obj) {
        if (request != null) {
            request.setAttribute(key, obj);
        }
    }

    public static void clear() {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            request.removeAttribute("confiform_db_configs");
            request.removeAttribute("confiform_ws_configs");
        }
    }
}
