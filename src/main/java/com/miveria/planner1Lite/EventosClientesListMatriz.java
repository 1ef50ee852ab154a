/*
 * Overrides only siguientePantalla; the client list itself is ClientesList's, unchanged.
 */
package com.miveria.planner1Lite;

/**
 * La lista de clientes de ClientesList para el evento: sigue a EventosUbicacionesListMatriz.
 */
public class EventosClientesListMatriz extends ClientesList {

	@Override
	protected Class<?> siguientePantalla() {
		return EventosUbicacionesListMatriz.class;
	}
}
