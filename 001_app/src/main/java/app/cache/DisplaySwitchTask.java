package app.cache;

import Main.PPM;

final class DisplaySwitchTask implements Runnable {
    // Ссылка на внешний класс
    private final SaveOptionsCanvas owner;

    DisplaySwitchTask(SaveOptionsCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        // Запускаем экспорт
        SaveOptionsCanvas.startExport(this.owner);

        // Возвращаемся в предыдущий экран
        PPM.dsp.setCurrent(SaveOptionsCanvas.getReturnScreen(this.owner));
    }
}
