package com.weather.pangea.cache

class RendererInitializer private constructor() {

    companion object {

        @Volatile
        private var instance: RendererInitializer? = null


        /**
         * Double-checked locking: the volatile field lets later calls skip the lock. The instance
         * is set only once loadLibrary succeeded, so a failed load is tried again.
         */
        fun getInstance(): RendererInitializer {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        System.loadLibrary("pangea_cache")

                        instance = RendererInitializer()
                    }
                }
            }
            return instance!!
        }


    }


}
