package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.gui.actions.CloudFDSUtil;

/**
 * Analysis > View Cloud Simulations: the account's cloud simulations with their status; the
 * selected one can be stopped (or ended at once) and its results downloaded.
 */
public class CloudJobsDlg extends JDialog
{
    private static final long serialVersionUID = 1L;

    private final String d_apiKey;
    private final File d_downloadDir;
    private final List<JSONObject> d_jobs = new ArrayList<>();
    private final DefaultTableModel d_model = new DefaultTableModel(
        new Object[] { Intl.intl("ID"), Intl.intl("Folder"), Intl.intl("Status"), Intl.intl("FDS"), Intl.intl("vCPU") }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable d_table = new JTable(d_model);
    private final JLabel d_status = new JLabel(" ");

    /** @param downloadDir the folder offered for downloads (may be null) */
    public CloudJobsDlg(Window owner, String apiKey, File downloadDir) {
        super(owner, Intl.intl("Cloud Simulations"), ModalityType.MODELESS);
        d_apiKey = apiKey;
        d_downloadDir = downloadDir;
        d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        d_table.setPreferredScrollableViewportSize(new Dimension(620, 260));

        JButton refresh = new JButton(Intl.intl("Refresh"));
        JButton stop = new JButton(Intl.intl("Stop"));
        JButton kill = new JButton(Intl.intl("Kill"));
        JButton download = new JButton(Intl.intl("Download Results") + "...");
        JButton close = new JButton(Intl.intl("Close"));
        refresh.addActionListener(e -> refresh());
        stop.addActionListener(e -> stop(false));
        kill.addActionListener(e -> stop(true));
        download.addActionListener(e -> download());
        close.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton b : List.of(refresh, stop, kill, download, close))
            buttons.add(b);
        JPanel south = new JPanel(new BorderLayout());
        south.add(d_status, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);
        getContentPane().add(new JScrollPane(d_table), BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Shows the list, asking for the account key first when none is stored. */
    public static void showJobs(Window owner, File downloadDir) {
        if (PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey).isBlank() && owner instanceof javax.swing.JFrame f
            && new CloudFDSDlg(f, true).doModal() != 1)
            return;
        String key = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);
        if (key.isBlank())
            return;
        CloudJobsDlg dlg = new CloudJobsDlg(owner, key, downloadDir);
        dlg.refresh();
        dlg.setVisible(true);
    }

    // ---- reading the service's job entries

    public static long jobId(JSONObject job) {
        return job.get("id") instanceof Number n ? n.longValue() : -1;
    }

    public static String jobFolder(JSONObject job) {
        Object f = job.get("folder");
        return f == null ? null : f.toString();
    }

    /** @return the job's status, or null if it has none the program knows */
    public static CloudFDSUtil.FDS_FEA_STATUS jobStatus(JSONObject job) {
        Object s = job.get("status");
        if (!(s instanceof Number n))
            return null;
        for (CloudFDSUtil.FDS_FEA_STATUS st : CloudFDSUtil.FDS_FEA_STATUS.values())
            if (st.code == n.longValue())
                return st;
        return null;
    }

    /**
     * Downloads the results archive of a simulation folder into destDir.
     * @return the file written
     */
    public static File downloadResults(String folder, File destDir) throws Exception {
        JSONObject file = CloudFDSUtil.getSimulationResults(folder);
        if (file == null || !(file.get("id") instanceof Number id))
            throw new IOException(Intl.intl("The simulation has no results to download yet."));
        String url = CloudFDSUtil.getDownloadMetadata(id.longValue());
        if (url == null)
            throw new IOException(Intl.intl("The service gave no download address."));
        Path out = new File(destDir, folder + "_FDS.tar.gz").toPath();
        HttpResponse<Path> resp = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build()
            .send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(30)).GET().build(),
                HttpResponse.BodyHandlers.ofFile(out));
        if (resp.statusCode() != 200) {
            out.toFile().delete();
            throw new IOException(String.format(Intl.intl("Request failed: %d"), resp.statusCode()));
        }
        return out.toFile();
    }

    // ---- actions

    /** The jobs now listed (after the last refresh). */
    public List<JSONObject> getJobs() {
        return List.copyOf(d_jobs);
    }

    public void refresh() {
        background(Intl.intl("Reading the list..."), () -> CloudFDSUtil.getSimsList(d_apiKey), list -> {
            d_jobs.clear();
            d_model.setRowCount(0);
            for (Object o : list)
                if (o instanceof JSONObject job) {
                    d_jobs.add(job);
                    CloudFDSUtil.FDS_FEA_STATUS st = jobStatus(job);
                    d_model.addRow(new Object[] { jobId(job), jobFolder(job), st == null ? job.get("status") : st,
                        job.get("script"), job.get("cpu") });
                }
            d_status.setText(String.format(Intl.intl("%d simulations"), d_jobs.size()));
        });
    }

    private JSONObject selected() {
        int row = d_table.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, Intl.intl("Select a simulation first."), getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        return d_jobs.get(d_table.convertRowIndexToModel(row));
    }

    private void stop(boolean force) {
        JSONObject job = selected();
        if (job == null)
            return;
        String q = force ? Intl.intl("End simulation %d now?") : Intl.intl("Stop simulation %d?");
        if (JOptionPane.showConfirmDialog(this, String.format(q, jobId(job)), getTitle(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        CloudFDSDlg.CFD_FEA_Params params = new CloudFDSDlg.CFD_FEA_Params(d_apiKey, CloudFDSDlg.FDS_VERS.FDS_6_10_1, "", 1);
        background(Intl.intl("Stopping..."), () -> {
            CloudFDSUtil.stopSim(params, jobId(job), force);
            return null;
        }, r -> refresh());
    }

    private void download() {
        JSONObject job = selected();
        if (job == null || jobFolder(job) == null)
            return;
        JFileChooser fc = new JFileChooser(d_downloadDir);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(Intl.intl("Download Results To"));
        if (d_downloadDir != null)
            fc.setSelectedFile(d_downloadDir);
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File dir = fc.getSelectedFile();
        background(Intl.intl("Downloading..."), () -> downloadResults(jobFolder(job), dir), f -> {
            d_status.setText(String.format(Intl.intl("Saved %s"), f));
            JOptionPane.showMessageDialog(this, String.format(Intl.intl("The results were saved to %s"), f), getTitle(),
                JOptionPane.INFORMATION_MESSAGE);
        });
    }

    private <T> void background(String what, Callable<T> work, Consumer<T> done) {
        d_status.setText(what);
        new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                return work.call();
            }

            @Override
            protected void done() {
                try {
                    done.accept(get());
                }
                catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    d_status.setText(" ");
                    JOptionPane.showMessageDialog(CloudJobsDlg.this, cause.getLocalizedMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
