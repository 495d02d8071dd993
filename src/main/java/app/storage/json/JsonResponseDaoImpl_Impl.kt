package app.storage.json

/** Room's implementation of the JSONResponse DAO. */
typealias JsonResponseDaoImpl_Impl = JsonResponseDaoImpl
