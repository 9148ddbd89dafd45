/*
 * Hands out one shared BasicService and one shared AsyncService, both aimed at ENDPOINT and built
 * lazily by init. create, createAsync and reload all call init first. init builds BasicService
 * before AsyncService because AsyncService is constructed around it. reload keeps the same two
 * instances and asks each to rebuild its client.
 */
package ba.euroexpress.kutak.client.service;

import ba.euroexpress.kutak.client.model.Image;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.client.service.impl.BasicService;

public abstract class ServiceFactory {

    /**
     * Read once at class load from the kutak.endpoint system property, so setting the property
     * later has no effect.
     */
    public static final String ENDPOINT = System.getProperty("kutak.endpoint", "http://server.example:9001");


    private static BasicService basicBizzareService;
    private static AsyncService asyncBizzareService;

    public static void reload(){

        init();

        basicBizzareService.reloadClient();

        asyncBizzareService.reloadClient();

    }


    private static void init (){

        if(basicBizzareService == null){
            basicBizzareService = new BasicService(ENDPOINT);
        }
        if(asyncBizzareService == null){
            asyncBizzareService = new AsyncService(ENDPOINT, basicBizzareService);
        }

    }



    public static Service create() {

        init();

        return basicBizzareService;
    }

    public static AsyncService createAsync() {

        init();

        return asyncBizzareService;
    }

    public static String getImageLocation(Image image){

        if(image != null && image.getUrl() != null){
            return String.format("%s/images/image_get/%s", ENDPOINT, image.getUrl());
        }

        // Used as a fallback when the image is null or has no url.
        return "http://127.0.0.1";

    }

}
