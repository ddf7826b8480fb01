/*
 * Builds ad-block filter rules in a dialog and disables matching filters, doing the database and
 * engine work on a BackgroundTask3. showFilterConfiguration fills five spinners, and every
 * selection calls updateFilter to rebuild the rule text in the editor. Create classifies that
 * text, rejects duplicates in FilterDatabase, stores it and hands it to AdBlock, then dismisses
 * the dialog and runs onSuccess. The disableMatchingFilter overloads all lead to one private
 * method, which picks a filter id and text, disables it in the database and registers it with
 * AdBlock as a bad filter.
 */
package acr.browser.lightning.dialog;

import acr.browser.lightning.utils.AdBlock;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.AdBlockResponse;
import app.download.BackgroundTask3;
import app.download.ByteUtils;
import app.download.ColorArrayAdapter;
import app.download.CosmeticRule;
import app.download.DbUtils2;
import app.download.FilterDatabase;
import app.download.FilterType;
import app.download.MaterialDialog;
import app.download.NetworkFilter;
import app.download.Snackbar2;
import app.download.Task;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;

/**
 * Holds only static methods and no fields, so each call works solely from its arguments and the
 * activity it is given.
 */
public class AdblockerHelper {

    public static void showFilterConfiguration(Activity activity, AdBlock adBlock,
                                               AdBlockResponse response, boolean alsoAdditionalActions, Task onSuccess){

        // Reads url, type name and domain from the response's request and the pattern from its rule. The response must
        // carry a rule.
        showFilterConfiguration(activity, adBlock,
                response.getRequest().getUrl(),
                response.getRequest().getTypeName(),
                response.getRequest().getDomain(),
                response.getRule().getPattern(),
                alsoAdditionalActions,
                onSuccess);
    }

    /**
     * With a null response the given id and text are disabled unchanged; otherwise the response is
     * prepared first and then supplies both, from the host for HOSTS responses or from the
     * exception or block filter for the rest.
     */
    private static void disableMatchingFilter(final TaskHost host, final AdBlock adBlock, final AdBlockResponse response,
                                              final boolean disableWhitelistingFilter,
                                              final int filterIdDef, final String filterDef,
                                              final Task onSuccess) {

        final Activity activity = host.getActivity();
        try {
            new BackgroundTask3<Void>(host) {
                @Override
                public Void doInBackground() throws Exception {
                    final FilterDatabase filterDatabase = DownloadHelper.getFilterDatabase(activity);
                    if (filterDatabase == null) {
                        throw new Exception("Unable to open database");
                    }

                    int filterId = filterIdDef;
                    String filterName = filterDef;

                    if (response != null) {
                        response.prepare(activity);

                        // A HOSTS response has no filter object, so the id comes from
                        // DbUtils2.getHostId on the rule's host, and the host string serves as the
                        // name.
                        if (response.getType() == FilterType.HOSTS) {
                            filterId = DbUtils2.getHostId(response.getRule().getHost());
                            filterName = response.getRule().getHost();
                            // Returns before disableFilter and addBadFilterToManualEngine, so a
                            // whitelisted host is handled only by removing it from the manual
                            // engine's host list.
                            if (disableWhitelistingFilter) {
                                adBlock.removeDomainFromManualEngineHosts(activity, filterDatabase, filterId, filterName);
                                return null;
                            }

                        } else {
                            // Whitelisting mode targets the exception filter that allowed the
                            // request, while the normal mode targets the block filter that matched
                            // it.
                            if (disableWhitelistingFilter) {
                                filterId = response.getExceptionFilter().getId();
                                filterName = response.getExceptionFilter().getText();
                            } else {
                                filterId = response.getBlockFilter().getId();
                                filterName = response.getBlockFilter().getText();
                            }
                        }
                    }

                    // The database is updated before the engine is told, so the stored state is
                    // changed even if the engine call then throws.
                    filterDatabase.disableFilter(filterId, filterName);
                    adBlock.addBadFilterToManualEngine(filterId);

                    return null;
                }

                @Override
                public void onSuccess2(Void value) {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }

            }.execute();
        } catch (Throwable e) {
            // Shows the message of any failure raised while building or starting the task.
            DbUtils2.showError(activity, e.getMessage());
        }
    }

    /**
     * Disables a known filter by id and text, with no response and whitelisting off.
     */
    public static void disableMatchingFilter(final TaskHost host, final AdBlock adBlock,
                                             final int filterIdDef, final String filterDef,
                                             final Task onSuccess) {
        disableMatchingFilter(host, adBlock, null, false, filterIdDef, filterDef, onSuccess);
    }



    /**
     * Passes 0 and null as placeholders; when the response is non-null, each branch replaces them
     * before disableFilter.
     */
    public static void disableMatchingFilter(final TaskHost host, final AdBlock adBlock,
                                             final AdBlockResponse response,
                                             final boolean disableWhitelistingFilter, final Task onSuccess) {
        disableMatchingFilter(host, adBlock, response, disableWhitelistingFilter, 0, null, onSuccess);
    }

    /**
     * A null view yields an empty string instead of throwing.
     */
    public static String getTrimmedText(TextView view){
        return view != null ? view.getText().toString().trim() : "";
    }

    public static void showFilterConfiguration(final Activity activity, final AdBlock adBlock,
                                               String url, String typeName, String domain, String pattern,
                                               boolean alsoAdditionalActions, final Task onSuccess){

        // The same layout id is given to each ColorArrayAdapter below, so all five spinners share
        // one item layout.
        final Integer layoutId = DbUtils2.getInstance(activity).getLayoutId();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_create_filter, null);

        final MaterialBetterSpinner action = dialogView.findViewById(R.id.action);
        final MaterialBetterSpinner type = dialogView.findViewById(R.id.type);
        final MaterialBetterSpinner url2 = dialogView.findViewById(R.id.url);
        final MaterialBetterSpinner origin = dialogView.findViewById(R.id.origin);
        final MaterialBetterSpinner except = dialogView.findViewById(R.id.except);
        final EditText filter = dialogView.findViewById(R.id.filter);

        // These two labels act as sentinels: updateFilter compares the url and origin spinner text
        // against them to mean no url or domain restriction.
        final String all = activity.getString(R.string.filter_label_anywhere);
        final String anyUrl = activity.getString(R.string.all_urls);

        action.setAdapter(new ColorArrayAdapter(activity, layoutId,
                new String[]{activity.getString(R.string.action_block), activity.getString(R.string.action_allow)}));
        type.setAdapter(new ColorArrayAdapter(activity, layoutId,
                new String[]{typeName, activity.getString(R.string.filter_label_any_type)}));
        // Index 0 is selected below, so the starting rule uses whatever withDefault and
        // withDefaultDomains place first in each list.
        url2.setAdapter(new ColorArrayAdapter(activity, layoutId, ByteUtils.withDefault(pattern, anyUrl)));
        origin.setAdapter(new ColorArrayAdapter(activity, layoutId, ByteUtils.withDefaultDomains(domain, all)));
        except.setAdapter(new ColorArrayAdapter(activity, layoutId,
                new String[]{activity.getString(R.string.filter_label_except_when), activity.getString(R.string.filter_label_except_if)}));

        // Passing alsoAdditionalActions as true preselects Allow at index 1, so the first rule
        // shown starts with "@@||" instead of "||".
        action.setSelectedIndexAndText(alsoAdditionalActions ? 1 : 0);
        type.setSelectedIndexAndText(0);
        url2.setSelectedIndexAndText(0);
        origin.setSelectedIndexAndText(0);
        except.setSelectedIndexAndText(0);

        // Each listener stores the picked position before calling updateFilter, because the call
        // reads getSelectedIndex from all spinners; the url and origin values are read as trimmed
        // text, not by index.
        action.setOnItemClickListener((parent, view, position, id) -> {
            action.setSelectedIndex(position);

            updateFilter(filter, anyUrl, all, typeName,
                    action.getSelectedIndex() != 1,
                    type.getSelectedIndex() == 1,
                    getTrimmedText(url2),
                    getTrimmedText(origin),
                    except.getSelectedIndex() == 1);
        });

        type.setOnItemClickListener((parent, view, position, id) -> {
            type.setSelectedIndex(position);

            updateFilter(filter, anyUrl, all, typeName,
                    action.getSelectedIndex() != 1,
                    type.getSelectedIndex() == 1,
                    getTrimmedText(url2),
                    getTrimmedText(origin),
                    except.getSelectedIndex() == 1);
        });

        url2.setOnItemClickListener((parent, view, position, id) -> {
            url2.setSelectedIndex(position);

            updateFilter(filter, anyUrl, all, typeName,
                    action.getSelectedIndex() != 1,
                    type.getSelectedIndex() == 1,
                    getTrimmedText(url2),
                    getTrimmedText(origin),
                    except.getSelectedIndex() == 1);
        });

        origin.setOnItemClickListener((parent, view, position, id) -> {
            origin.setSelectedIndex(position);

            updateFilter(filter, anyUrl, all, typeName,
                    action.getSelectedIndex() != 1,
                    type.getSelectedIndex() == 1,
                    getTrimmedText(url2),
                    getTrimmedText(origin),
                    except.getSelectedIndex() == 1);
        });

        except.setOnItemClickListener((parent, view, position, id) -> {
            except.setSelectedIndex(position);

            updateFilter(filter, anyUrl, all, typeName,
                    action.getSelectedIndex() != 1,
                    type.getSelectedIndex() == 1,
                    getTrimmedText(url2),
                    getTrimmedText(origin),
                    except.getSelectedIndex() == 1);
        });

        // Fills the editor once before any selection, so the dialog opens with a rule built from
        // the default choices.
        updateFilter(filter, anyUrl, all, typeName,
                action.getSelectedIndex() != 1,
                type.getSelectedIndex() == 1,
                getTrimmedText(url2),
                getTrimmedText(origin),
                except.getSelectedIndex() == 1);


        // Cancelable and outside-touch cancel are off, so only the Cancel and Create buttons close
        // the dialog.
        new MaterialDialog.Builder(activity)
                .title(R.string.create_filter)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(dialogView, false)
                .negativeText(R.string.action_cancel)
                .positiveText(R.string.create)
                .onNegative((materialDialog, which) -> materialDialog.dismiss())
                .onPositive((materialDialog, which) -> {
                    try {
                        final String filterText = getTrimmedText(filter);

                        StringBuilder domainBuf = new StringBuilder();
                        // Besides returning the rule type, classifyFilter writes into domainBuf,
                        // which only the hosts branch below reads.
                        FilterType filterType = ByteUtils.classifyFilter(filterText, domainBuf);

                        // An unsupported rule marks the editor with an error and returns, leaving
                        // the dialog open for correction.
                        if (filterType == FilterType.NOT_SUPPORTED) {
                            filter.setError(activity.getString(R.string.err_provide_valid_filter));
                            return;
                        }

                        new BackgroundTask3<Void>(materialDialog) {
                            @Override
                            public Void doInBackground() throws Exception {

                                FilterDatabase filterDatabase = DownloadHelper.getFilterDatabase(activity);
                                if (filterDatabase == null) {
                                    throw new Exception("Unable to open database");
                                }

                                // Duplicates are found by exact rule text, so the same rule
                                // written differently passes this check.
                                if (filterDatabase.hasFilter(filterText)) {
                                    throw new Exception(activity.getString(R.string.filter_exists));
                                }

                                // Network and cosmetic rules are parsed before storing, so one
                                // that fails to parse never reaches the database; the compiled
                                // form goes only into the temporary engine.
                                if (filterType == FilterType.NETWORK) {
                                    NetworkFilter networkFilter = NetworkFilter.parse(filterText);
                                    if (networkFilter == null) {
                                        throw new Exception("Invalid filter rule");
                                    }
                                    filterDatabase.addFilter(filterText);

                                    adBlock.addFilterToTempEngine(networkFilter.compile(filterText));
                                } else if (filterType == FilterType.COSMETIC) {
                                    CosmeticRule cosmeticFilter = CosmeticRule.parse(filterText);
                                    if (cosmeticFilter == null) {
                                        throw new Exception("Invalid filter rule");
                                    }
                                    filterDatabase.addFilter(filterText);

                                    adBlock.addFilterToTempEngine(cosmeticFilter.compile(filterText));
                                } else {
                                    // Any other supported type is stored as text, and the domain
                                    // that classifyFilter captured is added to the manual engine's
                                    // hosts.
                                    filterDatabase.addFilter(filterText);

                                    adBlock.addDomainToManualEngineHosts(domainBuf.toString());
                                }
                                return null;
                            }

                            @Override
                            public void onSuccess2(Void value) {
                                // The dialog is closed only after the background work succeeds, so
                                // the user sees it until the filter is stored.
                                materialDialog.dismiss();
                                if (onSuccess != null) {
                                    onSuccess.run();
                                }
                            }
                        }.execute();

                    } catch (Throwable e) {
                        // Catches failures thrown while reading the text, classifying it or
                        // starting the task, and shows their message in the dialog.
                        Snackbar2.make(materialDialog.getView(), e.getMessage()).show();
                    }
                })
                .show();
    }

    // Builds the filter rule text from the selected options and puts it into the editor
    private static void updateFilter(EditText filter, String anyUrl, String all,
                                     String domain, boolean block, boolean noType,
                                     String urlText, String originText, boolean exception){
        StringBuilder filterText = new StringBuilder();
        filterText.append(block ? "||" : "@@||");

        if (!anyUrl.equals(urlText)) {
            if (urlText.endsWith("/")) {
                filterText.append(urlText).append("*");
            } else {
                boolean hasSlash = urlText.contains("/");
                filterText.append(urlText);
                if (!hasSlash) {
                    filterText.append("^");
                }
            }
        } else {
            // Choosing the any-url label matches every address, giving "||*" or "@@||*".
            filterText.append("*");
        }

        // Tracks whether "$" has been written yet, so the first option opens with "$" and later
        // ones join with ",".
        boolean emptyProps = true;

        // Keeping the type appends the value passed as domain as the first option. The caller
        // supplies the type name here.
        if (!noType) {
            filterText.append("$");
            filterText.append(domain);

            emptyProps = false;
        }

        // With the type dropped, allow chosen and origin "foo.org", the result is
        // "@@||*$domain=foo.org".
        if (!all.equals(originText)) {
            if (emptyProps) {
                filterText.append("$domain=");
                filterText.append(originText);
            } else {
                filterText.append(",domain=");
                filterText.append(originText);
            }
            emptyProps = false;
        }

        // Important is added only to block rules with the except option set; "example.com" with
        // type "script" and any origin becomes "||example.com^$script,important".
        if(exception && block){
            if (emptyProps) {
                filterText.append("$important");
            } else {
                filterText.append(",important");
            }
        }

        filter.setText(filterText);
        // Moves the cursor to the end of the new text so further typing appends to the rule.
        filter.setSelection(filter.length());
    }
}
