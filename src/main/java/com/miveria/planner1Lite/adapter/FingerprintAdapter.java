package com.miveria.planner1Lite.adapter;

/**
 * Adaptador de la lista de huellas; AcquisitionFragment solo declara un campo de este tipo.
 */
public class FingerprintAdapter {
}
