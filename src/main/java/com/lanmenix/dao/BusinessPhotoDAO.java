/*
 * Caches one photo per business id together with its version string. Readers get null for the
 * photo and -1 for the version when nothing is stored.
 */
package com.lanmenix.dao;

import com.lanmenix.entity.BusinessPhoto;

class BusinessPhotoDAO {
    static void saveBusinessPhoto(String businessId, String photo, String photoVersion) {
        BusinessPhoto photoInfo = new BusinessPhoto(businessId, photo, photoVersion);
        SessionHolder.getBusinessPhotoDao().insertOrReplace(photoInfo);
    }

    static String getBusinessPhoto(String businessId) {
        BusinessPhoto photoInfo = SessionHolder.getBusinessPhotoDao().load(businessId);
        if(photoInfo == null) return null;
        return photoInfo.getPhoto();
    }

    static int getPhotoVersion(String businessId) {
        BusinessPhoto photoInfo = SessionHolder.getBusinessPhotoDao().load(businessId);
        if(photoInfo == null) return -1;
        // The stored version is text. A value that is not numeric makes parseInt throw.
        return Integer.parseInt(photoInfo.getPhotoVersion());
    }
}
