/*
 * Three phases a load can be in, as held by Loadable implementers.
 */
package com.fennolia.patient.model

enum class LoadingState {
    LOADING,
    ERROR,
    SUCCESS
}
