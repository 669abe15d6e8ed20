/*
 * Application subclass that creates its use cases, disk cache and dependency container at startup
 * and builds an image loader backed by that disk cache. onCreate calls initializeDependencies,
 * which fills any null fields once behind the isInitialized flag and then runs the framework's
 * onCreate. getRemoteUseCase and createImageLoader throw IllegalStateException when the fields
 * they need are still null, so they rely on onCreate having run first.
 */
package com.tv.rophimm;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.tv.rophimm.cache.DiskCache;
import com.tv.rophimm.di.DependencyContainer;
import com.tv.rophimm.di.DependencyContainerProvider;
import com.tv.rophimm.di.ImageLoader;
import com.tv.rophimm.di.ImageLoaderBuilder;
import com.tv.rophimm.di.ImageLoaderInterceptors;
import com.tv.rophimm.di.ImageLoaderProvider;
import com.tv.rophimm.di.MarkerInterface;
import com.tv.rophimm.usecase.AppUseCase;
import com.tv.rophimm.usecase.CaUseCase;
import com.tv.rophimm.usecase.RemoteUseCase;
import com.tv.rophimm.util.ErrorHandler;
import com.tv.rophimm.util.LazyDelegate;

import java.util.concurrent.TimeUnit;

public class RoApp extends Application implements 
        ImageLoaderProvider,
        DependencyContainerProvider,
        MarkerInterface {
    
    /**
     * Set before the fields are filled, so any later call to initializeDependencies skips creation
     * but still reaches super.onCreate.
     */
    public boolean isInitialized = false;
    
    public AppUseCase appUseCase;
    public RemoteUseCase remoteUseCase;
    public DiskCache diskCache;
    public CaUseCase caUseCase;
    
    public Object workerFactory;
    
    /**
     * The delegate is given DependencyContainer's constructor as its factory;
     * initializeDependencies and getContainer both read the container through this one field.
     */
    public final LazyDelegate dependencyContainerDelegate = new LazyDelegate(DependencyContainer::new);
    
    public final ErrorHandler errorHandler = new ErrorHandler(
            () -> {
            }
    );
    
    public final void initializeDependencies() {
        if (!isInitialized) {
            isInitialized = true;
            
            // Initialize dependencies
            dependencyContainerDelegate.get();
            
            // Initialize use cases
            if (appUseCase == null) {
                appUseCase = new AppUseCase();
            }
            if (remoteUseCase == null) {
                remoteUseCase = new RemoteUseCase();
            }
            if (diskCache == null) {
                diskCache = new DiskCache();
            }
            if (caUseCase == null) {
                caUseCase = new CaUseCase();
            }
            if (workerFactory == null) {
                workerFactory = new Object();
            }
        }
        // Runs on every call, whether or not the creation block above was skipped.
        super.onCreate();
    }
    
    /**
     * Fails fast with the field name as the message when called before initializeDependencies has
     * set the use case.
     */
    public RemoteUseCase getRemoteUseCase() {
        if (remoteUseCase == null) {
            throw new IllegalStateException("remoteUseCase");
        }
        return remoteUseCase;
    }
    
    @Override
    public ImageLoader createImageLoader(Context context) {
        if (context == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter context");
        }
        if (caUseCase == null) {
            throw new IllegalStateException("caUseCase");
        }
        
        ImageLoaderBuilder builder = new ImageLoaderBuilder(context);
        
        java.util.ArrayList<Object> fetchers = new java.util.ArrayList<>();
        java.util.ArrayList<Object> memoryInterceptors = new java.util.ArrayList<>();
        java.util.ArrayList<Object> diskInterceptors = new java.util.ArrayList<>();
        java.util.ArrayList<Object> networkInterceptors = new java.util.ArrayList<>();
        java.util.ArrayList<Object> keyers = new java.util.ArrayList<>();
        keyers.add(new Object());
        
        ImageLoaderInterceptors imageInterceptors = new ImageLoaderInterceptors(
                memoryInterceptors,
                diskInterceptors,
                networkInterceptors,
                keyers,
                fetchers
        );
        
        // The field is copied to a local and checked for null before use; the builder receives
        // only the disk cache.
        DiskCache diskCache = this.diskCache;
        if (diskCache == null) {
            throw new IllegalStateException("diskCache");
        }
        
        return builder.setDiskCache(diskCache).build();
    }
    
    private void validateMinFetchInterval() {
        // Validates the minimum interval between fetches
        long minIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
        if (minIntervalSeconds < 0L) {
            throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number. "
                    + minIntervalSeconds + " is an invalid argument");
        }
    }
    
    @Override
    public void onCreate() {
        initializeDependencies();
        
        if (appUseCase == null) {
            Log.w("RoApp", "appUseCase is null, initializing placeholder");
            appUseCase = new AppUseCase();
        }
        
        // If validation throws, settings are synced through the remote use case, which
        // initializeDependencies has already set.
        try {
            validateMinFetchInterval();
        } catch (Exception e) {
            getRemoteUseCase().syncSettings();
        }
    }
    
    @Override
    public Object getContainer() {
        return dependencyContainerDelegate.get();
    }
}
