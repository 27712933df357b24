/*
 * Declares the calls a client makes on a drive: one asynchronous root lookup answered through a
 * handler, and synchronous node, quota, transfer and trash calls that throw CloudDriveException.
 */
package com.amazon.clouddrive;

import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.handlers.AsyncHandler;
import com.amazon.clouddrive.handlers.ProgressListener;
import com.amazon.clouddrive.model.CreateNodeRequest;
import com.amazon.clouddrive.model.DownloadFileRequest;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.GetQuotaRequest;
import com.amazon.clouddrive.model.GetQuotaResponse;
import com.amazon.clouddrive.model.ListChildrenRequest;
import com.amazon.clouddrive.model.ListChildrenResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.MoveNodeToTrashRequest;
import com.amazon.clouddrive.model.Node;
import com.amazon.clouddrive.model.UpdateNodeRequest;
import com.amazon.clouddrive.model.UploadFileRequest;

/**
 * Stand-in for the Amazon Cloud Drive SDK's client interface: the requests the app makes.
 */
public interface AmazonCloudDrive {

    void listNodesAsync(ListNodesRequest request, AsyncHandler<ListNodesRequest, ListNodesResponse> handler);

    ListChildrenResponse listChildren(ListChildrenRequest request) throws CloudDriveException;

    Node getNode(GetNodeRequest request) throws CloudDriveException;

    GetQuotaResponse getQuota(GetQuotaRequest request) throws CloudDriveException;

    Node createNode(CreateNodeRequest request) throws CloudDriveException;

    Node updateNode(UpdateNodeRequest request) throws CloudDriveException;

    void moveNodeToTrash(MoveNodeToTrashRequest request) throws CloudDriveException;

    void downloadFile(DownloadFileRequest request, ProgressListener listener) throws CloudDriveException;

    Node uploadFile(UploadFileRequest request, ProgressListener listener) throws CloudDriveException;
}
