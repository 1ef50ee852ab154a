/*
 * Overrides only siguientePantalla; everything else about the client list is inherited from
 * ClientesList unchanged.
 */
package com.miveria.planner1Lite;

/**
 * La lista de clientes de ClientesList para el empleado matriz: el cliente elegido abre
 * UbicacionesListMatriz.
 */
public class ClientesListMatriz extends ClientesList {

	@Override
	protected Class<?> siguientePantalla() { return UbicacionesListMatriz.class; }
}
