/*
 * Contract for objects that expose a mutable loading phase taken from LoadingState.
 */
package com.fennolia.patient.model

interface Loadable {
    var loadingState: LoadingState
}
