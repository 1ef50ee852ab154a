/*
 * Holds one template record with the same four fields as the Fingerprint table in DBSDHelper: page
 * number, name, features text and creation time. All four are set through setters without checks.
 */
package com.miveria.planner1Lite.bean;

/**
 * Plantilla de huella guardada en una página del lector: número de página, nombre del empleado,
 * plantilla en hexadecimal (upChar) y fecha de registro.
 */
public class Fingerprint {
    private int pageId;
    private String name;
    private String features;
    private String createTime;

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
