/*
 * Reuses UbicacionesListMatriz and changes only the screen opened after a location is chosen.
 */
package com.miveria.planner1Lite;

/**
 * La lista de ubicaciones de UbicacionesListMatriz para el evento: vuelve a InfraccionesActivity.
 */
public class EventosUbicacionesListMatriz extends UbicacionesListMatriz {

	@Override
	protected Class<?> siguientePantalla() {
		return InfraccionesActivity.class;
	}
}
