/*
 * Holds one static DynamoDBService, which HeadsetOperator uses for remote saves; set it before any
 * insert or update.
 */
package com.galdeno;

import com.velveza.ald1704.services.DynamoDBService;

public class Operator {
    private static DynamoDBService mDynamoDBService;

    public static void setDynamoDBService(DynamoDBService service){
        mDynamoDBService = service;
    }

    public static DynamoDBService getDynamoDBService(){
        return  mDynamoDBService;
    }
}
