package com.ixmeto.app.net

/** Error con mensaje de la API (HTTP no-2xx o error de negocio). */
class ApiException(message: String) : Exception(message)
