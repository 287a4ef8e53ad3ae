/*
 * Hands out the API proxy; ApiService implements it.
 */
package uz.islom.zikr.ahli.backend

interface ApiServiceProvider {
    fun provideApiService(): API
}
