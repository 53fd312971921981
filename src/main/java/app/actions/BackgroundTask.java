package app.actions;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import activation.ActivationCodec;
import activation.ActivationDelivery;
import activation.ActivationHandshake;
import activation.ActivationSession;
import app.chart.cache.BottomSheet;
import app.chart.cache.ChartGroup;
import app.chart.cache.GridSession;
import app.commerce.fetch.AccountInfo;
import app.commerce.fetch.ApiException;
import app.commerce.fetch.IntRange;
import app.commerce.fetch.PaymentOrder;
import app.commerce.fetch.PendingOrderStore;
import app.commerce.tasks.ActivityRunnable;
import app.commerce.tasks.CatalogBundle;
import app.commerce.tasks.CommerceSnapshot;
import app.commerce.tasks.MapLoadTask;
import app.diagnostics.DiagnosticsLog;
import app.gauge.MapView;
import app.geo.LatLng;
import app.route.RouteInstruction;
import app.track.NavigationJournal;
import app.track.WriteResult;
import app.userdata.UserDataVault;
import app.weather.GridBounds;
import app.weather.OverlayManager;
import app.weather.WeatherForecast;
import app.weather.WindGrid;
import license.ActivationStatusUpdater;
import license.DeviceEnrollment;
import license.ProtectedMapRepository;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;
import ru.lordevio.navigation.securemap.PhoneActivationClientActivity;
import ru.lordevio.navigation.sharing.NavigationShareProvider;
import security.integrity.IntegrityGuard;

/* Runnable whose work is selected by the task type given at construction. */
public final class BackgroundTask implements Runnable {
    public final int taskType;
    public final Object target;
    public final Object firstArg;
    public final Object secondArg;

    public BackgroundTask(Object target, Object firstArg, Object secondArg, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    private void runPhoneActivation() {
        PhoneActivationClientActivity activity = (PhoneActivationClientActivity) target;
        String host = (String) firstArg;
        String pairingCode = (String) secondArg;
        List issuers = Collections.EMPTY_LIST;
        List maps = issuers;
        List premium = issuers;
        List mapFiles = issuers;
        byte[] challengeFrame = null;
        byte[] enrollmentRequest = null;
        byte[] deliveryFrame = null;
        byte[] responseFrame = null;
        File temporaryMap = null;
        ActivationSession newSession = null;
        byte[] activationRequest = null;
        ActivationDelivery delivery = null;
        try {
            IntegrityGuard.enforce(activity);
            newSession = ActivationHandshake.connect(host, pairingCode);
            activity.session = newSession;
            challengeFrame = newSession.receiveFrameBytes(1, 128);
            activity.runOnUiThread(new ActivationStatusUpdater(activity,
                    "Подготовка запроса устройства...", 0));
            activationRequest = DeviceEnrollment.createActivationRequest(activity, challengeFrame);
            File issuerDirectory = new File(activity.getFilesDir(), "mfd-delegated-issuers");
            issuers = PhoneActivationClientActivity.readLicenseFiles(issuerDirectory, ".issuer");
            File licenseDirectory = new File(activity.getFilesDir(), "mfd-licenses");
            maps = PhoneActivationClientActivity.readLicenseFiles(licenseDirectory, ".license");
            premium = PhoneActivationClientActivity.readLicenseFiles(licenseDirectory,
                    ".premium");
            mapFiles = PhoneActivationClientActivity.loadMapFiles(activity.getMapsDir());
            enrollmentRequest = ActivationCodec.buildEnrollmentRequest(activationRequest,
                    issuers, maps, premium, mapFiles);
            newSession.sendBytes(2, enrollmentRequest);
            activity.runOnUiThread(new ActivationStatusUpdater(activity,
                    "Подтвердите устройство на телефоне владельца", 0));
            deliveryFrame = newSession.receiveFrameBytes(3, 8 * 1024 * 1024);
            delivery = ActivationCodec.parseActivationDelivery(deliveryFrame);
            if (delivery.mapPayload) {
                File mapsDirectory = activity.getMapsDir();
                PhoneActivationClientActivity.checkFreeSpace(mapsDirectory, delivery.mapPayloadSize);
                temporaryMap = new File(activity.getMapsDir(), ".phone-map-import.new");
                if (temporaryMap.exists() && !temporaryMap.delete()) {
                    throw new IOException("Не удалось очистить временную карту");
                }
                MessageDigest checksum = MessageDigest.getInstance("SHA-256");
                FileOutputStream out = new FileOutputStream(temporaryMap, false);
                OutputStream checked = new DigestOutputStream(out, checksum);
                try {
                    AreaMarker mapProgress =
                            new AreaMarker(activity, 3);
                    newSession.receiveFrame(4, checked, delivery.mapPayloadSize, mapProgress);
                    checked.flush();
                    out.getFD().sync();
                } finally {
                    checked.close();
                }
                byte[] calculatedChecksum = checksum.digest();
                try {
                    if (!MessageDigest.isEqual(calculatedChecksum, delivery.checksum)) {
                        throw new GeneralSecurityException("Контрольная сумма карты не совпала");
                    }
                } finally {
                    Arrays.fill(calculatedChecksum, (byte) 0);
                }
                byte[] mapIdentifier = DeviceEnrollment.readContainerHeader(temporaryMap);
                try {
                    if (!MessageDigest.isEqual(mapIdentifier, delivery.nonce)) {
                        throw new GeneralSecurityException("Идентификатор карты не совпал");
                    }
                } finally {
                    Arrays.fill(mapIdentifier, (byte) 0);
                }
                activity.publishMap(temporaryMap, delivery.nonce);
                // The published map is no longer removed on a later failure
                temporaryMap = null;
            }
            activity.installLicense(delivery);
            String status = PhoneActivationClientActivity.describeLicense(delivery);
            responseFrame = ActivationCodec.encodeStatusMessage(status);
            newSession.sendBytes(5, responseFrame);
            activity.setResult(Activity.RESULT_OK,
                    new Intent().putExtra("result", status));
            activity.runOnUiThread(new ActivationStatusUpdater(activity, status, 2));
        } catch (Exception error) {
            String failure = error.getMessage();
            if (failure == null || failure.trim().length() == 0) {
                failure = error.getClass().getSimpleName();
            }
            activity.runOnUiThread(new ActivationStatusUpdater(activity, failure, 1));
        } finally {
            if (temporaryMap != null && temporaryMap.exists()) {
                temporaryMap.delete();
            }
            if (newSession != null) {
                newSession.close();
            }
            activity.session = null;
            PhoneActivationClientActivity.zeroizeArrays(challengeFrame, activationRequest,
                    enrollmentRequest, deliveryFrame, responseFrame);
            PhoneActivationClientActivity.zeroizeEntries(issuers);
            PhoneActivationClientActivity.zeroizeEntries(maps);
            PhoneActivationClientActivity.zeroizeEntries(premium);
            PhoneActivationClientActivity.zeroizeByteLists(mapFiles);
            if (delivery != null) {
                PhoneActivationClientActivity.zeroizeArrays(delivery.issuerCertificate,
                        delivery.mapLicense, delivery.premiumLicense, delivery.nonce,
                        delivery.checksum);
            }
            activity.runOnUiThread(new ActivityRunnable(activity, 2));
        }
    }

    private void runFetchTask() {
        OverlayManager manager = (OverlayManager) target;
        GridBounds requestBox = (GridBounds) firstArg;
        ScreenArgs response = (ScreenArgs) secondArg;
        try {
            try {
                WindGrid grid = manager.fetchWindGrid(requestBox);
                OverlayManager.writeCache(manager.windCache, grid.toJson());
                BackgroundTask task = new BackgroundTask(response, response.settings, grid, 9);
                response.activity.runOnUiThread(task);
            } catch (Exception error) {
                String message = OverlayManager.describeError(error);
                WeatherUpdateTask task = new WeatherUpdateTask(response, response.settings, message,
                        response.enabled, 2);
                response.activity.runOnUiThread(task);
            }
        } finally {
            synchronized (manager.lock) {
                manager.windLoading = false;
            }
        }
    }

    @Override public final void run() {
        NavigationJournal offlineData = null;
        InputStream documentInput = null;
        AccountInfo accountRef = null;
        LatLng point = null;
        switch (taskType) {
            case 0: {
                char[] protectionPassword = (char[]) firstArg;
                File targetDocument = (File) secondArg;
                MainActivity protectedAppScreen = (MainActivity) target;
                File stagingDirectory = new File(protectedAppScreen.getCacheDir(), "user-data-vault-work");
                boolean saved = false;
                String message = null;
                try {
                    UserDataVault.deleteRecursively(stagingDirectory);
                    if (!stagingDirectory.mkdirs() && !stagingDirectory.isDirectory()) {
                        throw new IOException("Не удалось создать временное хранилище");
                    }
                    File payload = new File(stagingDirectory, "payload.bin");
                    File vaultDocument = new File(stagingDirectory, "navigation.dcvault");
                    UserDataVault.packUserData(payload, protectedAppScreen.dataStore.exportUserData(protectedAppScreen.route));
                    UserDataVault.encryptVault(payload, vaultDocument, protectionPassword, protectedAppScreen.getRecoveryPublicKey());
                    MainActivity.copyFileSafely(vaultDocument, targetDocument);
                    saved = true;
                    offlineData = protectedAppScreen.dataStore.loadJournal();
                } catch (Throwable exported) {
                    try {
                        DiagnosticsLog.logMessage("USER_DATA_ENCRYPT_FAILED");
                        message = saved
                                ? "Защищённый файл сохранён, но исходные данные не были удалены. Повторять шифрование не нужно."
                                : "Не удалось создать и проверить защищённый файл. Исходные данные сохранены.";
                        if (!saved) {
                            MainActivity.deleteQuietly(targetDocument);
                        }
                    } finally {
                        UserDataVault.wipeChars(protectionPassword);
                        UserDataVault.deleteRecursively(stagingDirectory);
                    }
                }
                // No message means the export finished without an error
                if (message == null) {
                    Arrays.fill(protectionPassword, '\u0000');
                    UserDataVault.deleteRecursively(stagingDirectory);
                }
                protectedAppScreen.runOnUiThread(new BackgroundTask2(
                        protectedAppScreen, offlineData, targetDocument, message));
                break;
            }
            case 1: {
                MainActivity protectedAppScreen = (MainActivity) target;
                NavigationJournal imported = (NavigationJournal) firstArg;
                if (imported != null) {
                    protectedAppScreen.setActiveRoute(imported);
                    Toast.makeText(protectedAppScreen, "Точки, треки и маршруты восстановлены",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(protectedAppScreen, (String) secondArg,
                            Toast.LENGTH_LONG).show();
                }
                protectedAppScreen.autoGuideEnabled = false;
                protectedAppScreen.dismissInfoDialog();
                protectedAppScreen.stopBackgroundTrack();
                protectedAppScreen.showEncryptionMenu();
                break;
            }
            case 2: {
                MainActivity protectedAppScreen = (MainActivity) target;
                final int currentMode = protectedAppScreen.fixCount;
                int nextMode = currentMode == 0 || currentMode == 1
                        || currentMode == 2 ? currentMode : 2;
                if (nextMode == 2)
                    nextMode = 0;
                else if (nextMode == 0)
                    nextMode = 1;
                else
                    nextMode = 2;
                protectedAppScreen.fixCount = nextMode;
                protectedAppScreen.reloadDisplaySettings();
                final TextView[] fixLabel = (TextView[]) firstArg;
                final ToolOptionCallback source = (ToolOptionCallback) secondArg;
                MainActivity.updateTagView(fixLabel[0], source);
                break;
            }
            case 14:
                runPhoneActivation();
                break;

            case 3: {
                Uri importUri = (Uri) firstArg;
                Context appContext = (Context) secondArg;
                MainActivity protectedAppScreen = (MainActivity) target;
                byte[] request = null;
                try {
                    request = protectedAppScreen.readKeyFile(importUri);
                    final byte[] created = DeviceEnrollment.createActivationRequest(appContext, request);
                    protectedAppScreen.runOnUiThread(new ByteDispatchRunnable(protectedAppScreen, created, 0));
                } catch (Exception exported) {
                    DiagnosticsLog.logMessage("ENROLLMENT_CREATE_FAILED");
                    final String message = MainActivity.appendErrorMessage("Не удалось создать запрос активации", exported);
                    protectedAppScreen.runOnUiThread(new TextActionRunnable(protectedAppScreen, message, 2));
                } finally {
                    if (request != null)
                        Arrays.fill(request, (byte) 0);
                }
                break;
            }
            case 4: {
                MainActivity protectedAppScreen = (MainActivity) target;
                BottomSheet selector = (BottomSheet) firstArg;
                ChartGroup selectedGroup = (ChartGroup) secondArg;
                String groupKey = selectedGroup.key;
                if (selector != null && groupKey.length() != 0) {
                    protectedAppScreen.cancelPendingWork(true);
                    ArrayList<GridSession> retiredSessions = new ArrayList<GridSession>();
                    boolean setChanged;
                    synchronized (selector.sessionLock) {
                        setChanged = selector.catalog.selectGroup(groupKey);
                        if (setChanged) {
                            selector.sessionGeneration++;
                            retiredSessions.addAll(selector.openSessions.values());
                            selector.openSessions.clear();
                            selector.pendingSessions.clear();
                            selector.sessionLock.notifyAll();
                        }
                    }
                    if (setChanged) {
                        for (GridSession session : retiredSessions) {
                            if (session != null) {
                                session.close();
                            }
                        }
                        // The provider's source and patch caches of the old set are dropped.
                        selector.clearCache();
                        selector.catalog.closeHandles();
                        selector.catalog.resetLayers();
                        Log.i("MfdClean", "pc-provider-map-set-change state=retired-old-source-contexts");
                    }
                    boolean startupChanged = setChanged || protectedAppScreen.baseMapSelected;
                    if (startupChanged) {
                        protectedAppScreen.baseMapSelected = false;
                        protectedAppScreen.getSharedPreferences("mfd_clean", Activity.MODE_PRIVATE)
                                .edit().putBoolean("base_map_selected",
                                        protectedAppScreen.baseMapSelected).commit();
                        protectedAppScreen.saveLastMapSet(selector.catalog.activeGroup);
                        protectedAppScreen.crashHandler.reset();
                        protectedAppScreen.scheduleTimeout();
                        protectedAppScreen.applyBaseMapState(selector);
                        MapView activeMap = protectedAppScreen.mapView;
                        if (activeMap != null) {
                            activeMap.reloadTiles();
                        }
                        DiagnosticsLog.logEventSynchronized(selector.availableMaps().size(), 0L, "MAP_SET_SELECTED");
                    }
                }
                protectedAppScreen.showMapsMenu(selector);
                break;
            }
            case 5: {
                Uri documentUri = (Uri) firstArg;
                ProtectedMapRepository repository = (ProtectedMapRepository) secondArg;
                MainActivity protectedAppScreen = (MainActivity) target;
                try {
                    WriteResult result;
                    try {
                        documentInput = protectedAppScreen.getContentResolver().openInputStream(documentUri);
                        if (documentInput == null) {
                            throw new IOException("Document provider returned no input");
                        }
                        result = repository.importLicense(documentInput);
                    } catch (Throwable failure) {
                        if (documentInput != null) {
                            try {
                                documentInput.close();
                            } catch (IOException closeError) {
                                DiagnosticsLog.logMessage("MAP_LICENSE_SOURCE_CLOSE_FAILED");
                            }
                        }
                        throw failure;
                    }
                    try {
                        documentInput.close();
                    } catch (IOException closeError) {
                        DiagnosticsLog.logMessage("MAP_LICENSE_SOURCE_CLOSE_FAILED");
                    }
                    int consumed = protectedAppScreen.deleteSourceUri(documentUri);
                    protectedAppScreen.runOnUiThread(new MainActivityTask2(
                            protectedAppScreen, result, consumed, 2));
                } catch (Exception exported) {
                    DiagnosticsLog.logMessage("MAP_LICENSE_IMPORT_FAILED");
                    final String message = MainActivity.appendErrorMessage("Лицензия отклонена", exported);
                    protectedAppScreen.runOnUiThread(new TextActionRunnable(protectedAppScreen, message, 7));
                }
                break;
            }
            case 6: {
                MainActivity protectedAppScreen = (MainActivity) target;
                protectedAppScreen.clearActiveMenu(true);
                MapView activeMap = protectedAppScreen.mapView;
                if (activeMap != null) {
                    activeMap.clearSelection();
                }
                if (!protectedAppScreen.route.activateSegment(protectedAppScreen.anchorState.sensor, (LatLng) firstArg)) {
                    Toast.makeText(protectedAppScreen, "Не удалось начать переход", Toast.LENGTH_SHORT).show();
                } else {
                    protectedAppScreen.refreshRouteOverlay();
                    if (protectedAppScreen.route.mode == 3) {
                        protectedAppScreen.route.mode = 0;
                    }
                    protectedAppScreen.refreshMapView();
                    protectedAppScreen.dismissPanels();
                    View mapArea = protectedAppScreen.mapView;
                    if (mapArea != null) {
                        mapArea.invalidate();
                    }
                    StringBuilder text = new StringBuilder("Переход к «");
                    String name = (String) secondArg;
                    String segmentName = name == null ? "цели" : name;
                    Toast.makeText(
                            protectedAppScreen,
                            Helpers.appendThree(
                                    text, segmentName, "».", ""),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 7: {
                MainActivity protectedAppScreen = (MainActivity) target;
                if (protectedAppScreen.isFinishing()) {
                    return;
                }
                File packageDocument = (File) secondArg;
                if (packageDocument == null) {
                    Toast.makeText(protectedAppScreen, (String) firstArg, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Uri shareUri = NavigationShareProvider.buildShareUri(protectedAppScreen, packageDocument);
                    if (shareUri == null) {
                        DiagnosticsLog.logMessage("SUPPORT_SHARE_URI_FAILED");
                        Toast.makeText(protectedAppScreen,
                                "Не удалось открыть диагностический отчёт",
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/zip");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                "Диагностика Lordevio");
                        shareIntent.setClipData(
                                ClipData.newRawUri(packageDocument.getName(), shareUri));
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            protectedAppScreen.startActivity(Intent.createChooser(shareIntent,
                                    "Поделиться диагностическим отчётом"));
                            DiagnosticsLog.logMessage("SUPPORT_SHARE_CHOOSER");
                        } catch (RuntimeException exported) {
                            DiagnosticsLog.logMessage("SUPPORT_SHARE_FAILED");
                            Toast.makeText(protectedAppScreen,
                                    "На устройстве нет приложения для передачи ZIP",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 8: {
                MainActivity protectedAppScreen = (MainActivity) target;
                NavigationJournal activeRoute = protectedAppScreen.route;
                RouteInstruction instruction = (RouteInstruction) secondArg;
                boolean preserveSeverity = instruction.hasTwoArrows();
                LatLng fallbackPoint = instruction.secondaryNames.size() == 2
                        ? (LatLng) instruction.secondaryNames.get(1)
                        : point;
                final int pivotIndex = instruction.pivotIndex < 0 ? -1
                        : instruction.pivotIndex + (instruction.hasTwoArrows() ? 1 : 0);
                ArrayList<LatLng> routeTarget = (ArrayList<LatLng>) firstArg;
                if (!activeRoute.activateVerifiedRecoveredRoute(routeTarget, true, preserveSeverity,
                        fallbackPoint, pivotIndex, instruction.isDirectional, true)) {
                    Toast.makeText(protectedAppScreen, "Не удалось сохранить маршрут",
                            Toast.LENGTH_LONG).show();
                } else {
                    protectedAppScreen.refreshMapView();
                    protectedAppScreen.setPanelVisible(false);
                    MapView activeMap = protectedAppScreen.mapView;
                    if (activeMap != null) {
                        activeMap.zoomToPoints(routeTarget);
                    }
                    Toast.makeText(protectedAppScreen,
                            "Маршрут создан. Проверьте его перед началом навигации.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 9: {
                MainActivity protectedAppScreen = ((ScreenArgs) target).activity;
                OverlayManager requester = (OverlayManager) firstArg;
                if (requester == protectedAppScreen.configReader
                        && protectedAppScreen.hasStatusFlags(8)) {
                    WindGrid grid = (WindGrid) secondArg;
                    protectedAppScreen.autoRotate = false;
                    protectedAppScreen.gpsState = grid;
                    protectedAppScreen.activeTrackName = "";
                    protectedAppScreen.refreshWindView();
                    MainActivity.refreshCurrentPage(protectedAppScreen);
                    protectedAppScreen.scheduleRedraw();
                    DiagnosticsLog.logEventSynchronized(grid.samples.length, 0L, "WEATHER_WIND_OK");
                }
                break;
            }
            case 10: {
                MainActivity protectedAppScreen = (MainActivity) ((IssuerRegistry) target).secondary;
                OverlayManager requester = (OverlayManager) firstArg;
                if (requester == protectedAppScreen.configReader
                        && protectedAppScreen.hasStatusFlags(8)) {
                    protectedAppScreen.keepScreenOn = false;
                    String message = (String) secondArg;
                    protectedAppScreen.lastQueryError = message != null ? message
                            : "Не удалось получить прогноз";
                    Toast.makeText(protectedAppScreen, protectedAppScreen.lastQueryError,
                            Toast.LENGTH_LONG).show();
                    MainActivity.refreshCurrentPage(protectedAppScreen);
                }
                break;
            }
            case 11: {
                MainActivity protectedAppScreen = (MainActivity) ((IssuerRegistry) target).secondary;
                OverlayManager requester = (OverlayManager) firstArg;
                if (requester == protectedAppScreen.configReader
                        && protectedAppScreen.hasStatusFlags(8)) {
                    protectedAppScreen.keepScreenOn = false;
                    protectedAppScreen.forecast = (app.chart.WeatherForecast) secondArg;
                    protectedAppScreen.lastQueryError = "";
                    Toast.makeText(protectedAppScreen, "Прогноз по маршруту сохранён",
                            Toast.LENGTH_SHORT).show();
                    MainActivity.refreshCurrentPage(protectedAppScreen);
                }
                break;
            }
            case 12: {
                CommerceActivity ccbActivity = (CommerceActivity) target;
                if (ccbActivity.destroyed || ccbActivity.isFinishing()) {
                    return;
                }
                ccbActivity.loading = false;
                ccbActivity.progressMessage = "";
                MapLoadTask specificTask = (MapLoadTask) firstArg;
                Object taskData = secondArg;
                switch (specificTask.mode) {
                    case 1: {
                        CommerceSnapshot snapshot = (CommerceSnapshot) taskData;
                        CommerceActivity target1 = specificTask.activity;
                        target1.restoreRequested = false;
                        target1.config = snapshot.store;
                        target1.deviceStatus = snapshot.source;
                        target1.products = snapshot.items;
                        target1.subscriptions = snapshot.licenses;
                        PendingOrderStore pendingOrders = target1.billing;
                        if (pendingOrders != null && pendingOrders.getPendingOrderId() != null) {
                            target1.getWindow().getDecorView().post(new ActivityRunnable(target1, 0));
                        }
                        break;
                    }
                    case 3: {
                        CatalogBundle bundle = (CatalogBundle) taskData;
                        CommerceActivity target1 = specificTask.activity;
                        target1.subscriptions = bundle.items;
                        target1.tab = 1;
                        target1.productId = null;
                        IntRange catalogRange = bundle.source;
                        target1.showMessageDialog("Доступ восстановлен", "Карты: " + catalogRange.minValue
                                + "; премиум: " + catalogRange.maxValue + ".");
                        break;
                    }
                    case 4: {
                        PaymentOrder paymentSession = (PaymentOrder) taskData;
                        CommerceActivity target1 = specificTask.activity;
                        if ("paid".equals(paymentSession.status)) {
                            target1.restoreAccess();
                        } else if (TextUtils.isEmpty(paymentSession.paymentUrl)) {
                            target1.showMessageDialog("Оплата", "Платёжная страница пока недоступна");
                        } else {
                            try {
                                target1.billing.savePendingOrder(paymentSession.orderId);
                                target1.openSecureUrl(paymentSession.paymentUrl);
                            } catch (Exception failure) {
                                target1.showMessageDialog("Оплата", CommerceActivity.errorMessage(failure));
                            }
                        }
                        break;
                    }
                    case 5: {
                        CommerceSnapshot snapshot = (CommerceSnapshot) taskData;
                        CommerceActivity target1 = specificTask.activity;
                        target1.deviceStatus = snapshot.source;
                        target1.subscriptions = snapshot.licenses;
                        target1.products = snapshot.items;
                        target1.tab = 2;
                        target1.showMessageDialog("Устройство отвязано", "Прежние покупки не перенесены на другие устройства.");
                        break;
                    }
                    case 6: {
                        CommerceSnapshot snapshot = (CommerceSnapshot) taskData;
                        CommerceActivity target1 = specificTask.activity;
                        target1.config = snapshot.store;
                        target1.deviceStatus = snapshot.source;
                        target1.products = snapshot.items;
                        target1.subscriptions = snapshot.licenses;
                        target1.tab = target1.config.complete ? 0 : 2;
                        Toast.makeText(target1, "Вход выполнен", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 7: {
                        String email = (String) taskData;
                        specificTask.activity.showMessageDialog("Проверьте почту", "Если аккаунт существует, на "
                                + email + " отправлена ссылка для смены пароля.");
                        break;
                    }
                    case 8:
                        specificTask.activity.deviceStatus = null;
                        specificTask.activity.products = Collections.emptyList();
                        specificTask.activity.subscriptions = specificTask.activity.products;
                        specificTask.activity.tab = 2;
                        specificTask.activity.showMessageDialog("Аккаунт", "Запрос на удаление аккаунта принят.");
                        break;
                    case 9: {
                        String email = (String) taskData;
                        specificTask.activity.showMessageDialog("Проверьте почту", "Мы отправили на " + email
                                + " ссылку для подтверждения. После подтверждения войдите в аккаунт.");
                        break;
                    }
                    default: {
                        PaymentOrder paymentSession = (PaymentOrder) taskData;
                        specificTask.activity.checkingPayment = false;
                        if (paymentSession != null) {
                            String paymentStatus = paymentSession.status;
                            if ("paid".equals(paymentStatus)) {
                                specificTask.activity.billing.clear();
                                Toast.makeText(specificTask.activity, "Оплата подтверждена", Toast.LENGTH_LONG).show();
                                specificTask.activity.tab = 1;
                                specificTask.activity.productId = null;
                                specificTask.activity.restoreAccess();
                            } else if ("cancelled".equals(paymentStatus)
                                    || "failed".equals(paymentStatus)
                                    || "refunded".equals(paymentStatus)) {
                                specificTask.activity.billing.clear();
                                specificTask.activity.showMessageDialog("Оплата", "Оплата не подтверждена");
                            } else {
                                specificTask.activity.showMessageDialog("Оплата", "Подтверждение оплаты пока не получено. "
                                        + "Проверить её можно во вкладке «Подписки».");
                            }
                        }
                        break;
                    }
                }
                ccbActivity.buildUi();
                break;
            }
            case 13: {
                CommerceActivity ccbActivity = (CommerceActivity) target;
                if (ccbActivity.destroyed || ccbActivity.isFinishing()) {
                    return;
                }
                ccbActivity.loading = false;
                ccbActivity.progressMessage = "";
                AccountInfo savedSource = accountRef;
                if (ccbActivity.client != null && ccbActivity.client.getSession() != null) {
                    savedSource = ccbActivity.deviceStatus;
                }
                ccbActivity.deviceStatus = savedSource;
                Exception failure = (Exception) firstArg;
                boolean serviceNotReady = failure instanceof ApiException
                        && "service.not_ready".equals(((ApiException) failure).errorCode);
                if (serviceNotReady) {
                    ccbActivity.restoreRequested = true;
                }
                MapLoadTask specificTask = (MapLoadTask) secondArg;
                if (specificTask != null) {
                    specificTask.activity.checkingPayment = false;
                }
                ccbActivity.buildUi();
                if (!serviceNotReady) {
                    ccbActivity.showMessageDialog("Далькомпас", CommerceActivity.errorMessage(failure));
                }
                break;
            }
            case 15: {
                runFetchTask();
                break;
            }
            default: /* case 16: */ {
                OverlayManager manager = (OverlayManager) target;
                LatLng requestPoint = (LatLng) firstArg;
                ScreenArgs response = (ScreenArgs) secondArg;
                try {
                    try {
                        WeatherForecast forecast = manager.fetchForecast(requestPoint);
                        OverlayManager.writeCache(manager.forecastCache, forecast.toJson());
                        WeatherUpdateTask task = new WeatherUpdateTask(response, response.settings, forecast, response.enabled, 3);
                        response.activity.runOnUiThread(task);
                        break;
                    } catch (Exception error) {
                        String message = OverlayManager.describeError(error);
                        WeatherUpdateTask task = new WeatherUpdateTask(response, response.settings, message, response.enabled, 4);
                        response.activity.runOnUiThread(task);
                        break;
                    }
                } finally {
                    synchronized (manager.lock) {
                        manager.forecastLoading = false;
                    }
                }
            }
        }
    }

    public BackgroundTask(MainActivity target, File report, String failure) {
        this.taskType = 7;
        this.target = target;
        this.secondArg = report;
        this.firstArg = failure;
    }

    // The text and forecast arguments are not used.
    public BackgroundTask(OverlayManager target, LatLng requestPoint, String message,
            WeatherForecast forecast, ScreenArgs response) {
        this.taskType = 16;
        this.target = target;
        this.firstArg = requestPoint;
        this.secondArg = response;
    }

    // The text argument is not used.
    public BackgroundTask(OverlayManager target, GridBounds requestBox, String message,
            ScreenArgs response) {
        this.taskType = 15;
        this.target = target;
        this.firstArg = requestBox;
        this.secondArg = response;
    }
}
