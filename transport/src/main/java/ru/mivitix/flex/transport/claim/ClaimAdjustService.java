package ru.mivitix.flex.transport.claim;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.HFClient;
import org.javatuples.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.fabric.connector.HFClientManager;
import ru.mivitix.fabric.connector.NetworkConfig;
import ru.mivitix.fabric.connector.NetworkConfigManager;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.entities.claim.Claim;
import ru.mivitix.flex.core.entities.claim.ClaimAdjustManager;
import ru.mivitix.flex.core.entities.claim.ClaimCategory;
import ru.mivitix.flex.core.entities.claim.ClaimCategoryRepository;
import ru.mivitix.flex.core.entities.claim.ClaimComment;
import ru.mivitix.flex.core.entities.claim.ClaimCommentRepository;
import ru.mivitix.flex.core.entities.claim.ClaimFile;
import ru.mivitix.flex.core.entities.claim.ClaimFileRepository;
import ru.mivitix.flex.core.entities.claim.ClaimNumberGenerator;
import ru.mivitix.flex.core.entities.claim.ClaimQuestionRepository;
import ru.mivitix.flex.core.entities.claim.ClaimRepository;
import ru.mivitix.flex.core.entities.claim.ClaimResolution;
import ru.mivitix.flex.core.entities.claim.ClaimResolutionRepository;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.invoice.InvoiceRepository;
import ru.mivitix.flex.core.entities.policy.InsurancePolicy;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRepository;
import ru.mivitix.flex.core.enums.ClaimReason;
import ru.mivitix.flex.core.enums.ClaimStatus;
import ru.mivitix.flex.core.services.XlsxClaimStatementBuilder;
import ru.mivitix.flex.transport.service.NotificationService;

/**
 * Spring service; all collaborators come in through the constructor.
 */
@Service
public class ClaimAdjustService {

	private final ClaimNumberGenerator claimNumberGenerator;
	private final ClaimRepository claimRepository;
	private final InvoiceRepository invoiceRepository;
	private final InsurancePolicyRepository insurancePolicyRepository;
	private final ClaimCategoryRepository claimCategoryRepository;
	private final ClaimFileRepository claimFileRepository;
	private final ClaimQuestionRepository claimQuestionRepository;
	private final ClaimCommentRepository claimCommentRepository;
	private final ClaimResolutionRepository claimResolutionRepository;

	/**
	 * The logger is registered under ClaimAdjustManager's name, so messages from this service show
	 * up under that category.
	 */
	private static final Log log = LogFactory.getLog(ClaimAdjustManager.class);

	/**
	 * Chaincode name used for every invocation made by queryChaincode.
	 */
	private static final String CHAINCODE_NAME = "claims";
	/**
	 * Argument template for id-only calls, used by processById and deleteFile; a uid u becomes
	 * {"id":"u"}.
	 */
	public static final String ARGS_UID = "{\"id\":\"%s\"}";

	/**
	 * Root of an insurer's storage; %s is the insurance company MSP, and the trailing slash lets
	 * callers append a folder name directly, e.g. "InsMSP" gives "/tk_ext/InsMSP/".
	 */
	public static final String EXT_PATH = "/tk_ext/%s/";

	private final ChaincodeConnector chaincodeConnector;
	private final HFClient hfClient;
	private final NetworkConfig.OrgInfo orgInfo;
	private final ObjectMapper objectMapper;
	private final XlsxClaimStatementBuilder xlsxClaimStatementBuilder;
	private final NotificationService notificationService;

	/**
	 * The HF client and the client organization are looked up once here and held for the service's
	 * lifetime; orgInfo supplies the author name for comments.
	 */
	@Autowired
	public ClaimAdjustService(ChaincodeConnector chaincodeConnector, HFClientManager hfClientManager,
							  NetworkConfigManager networkConfigManager, ClaimNumberGenerator claimNumberGenerator,
							  ClaimRepository claimRepository, InvoiceRepository invoiceRepository,
							  InsurancePolicyRepository insurancePolicyRepository,
							  ClaimFileRepository claimFileRepository, ClaimQuestionRepository claimQuestionRepository,
							  ClaimCommentRepository claimCommentRepository,
							  ClaimCategoryRepository claimCategoryRepository,
							  ClaimResolutionRepository claimResolutionRepository,
							  XlsxClaimStatementBuilder xlsxClaimStatementBuilder,
							  NotificationService notificationService) {
		this.chaincodeConnector = chaincodeConnector;
		this.hfClient = hfClientManager.getClient();
		this.orgInfo = networkConfigManager.getClientConfig().getClientOrganization();
		// A plain ObjectMapper with default settings serializes every entity sent to the
		// chaincode.
		this.objectMapper = new ObjectMapper();
		this.claimNumberGenerator = claimNumberGenerator;
		this.claimRepository = claimRepository;
		this.invoiceRepository = invoiceRepository;
		this.insurancePolicyRepository = insurancePolicyRepository;
		this.claimFileRepository = claimFileRepository;
		this.claimQuestionRepository = claimQuestionRepository;
		this.claimCommentRepository = claimCommentRepository;
		this.claimCategoryRepository = claimCategoryRepository;
		this.claimResolutionRepository = claimResolutionRepository;
		this.xlsxClaimStatementBuilder = xlsxClaimStatementBuilder;
		this.notificationService = notificationService;
	}

	/**
	 * Validation runs first, fills the derived fields and status, and throws before a uid or claim
	 * number is assigned, so a rejected claim uses no number.
	 */
	public void createNewClaim(Claim claim) throws Exception {
		validateNewClaim(claim);
		UUID claimUid = UUID.randomUUID();
		claim.setUid(claimUid);
		claim.setClaimNumber(claimNumberGenerator.generateNumber(null));
		// The channel comes from the invoice the claim refers to, which validateNewClaim has
		// already confirmed exists.
		processClaim(invoiceRepository.findByUid(claim.getInvoiceUID()).getChannelName(), claim, "putClaim");
	}

	/**
	 * Reuses "putClaim" without validateNewClaim, so the claim is sent with whatever uid, number
	 * and status the caller set.
	 */
	public void updateClaim(Claim claim) throws Exception {
		processClaim(invoiceRepository.findByUid(claim.getInvoiceUID()).getChannelName(), claim, "putClaim");
	}

	/**
	 * Only the uid is sent; the channel is read from the stored claim.
	 */
	public void deleteNewClaim(UUID uid) throws Exception {
		processById(uid, "deleteClaim");
	}

	public void recallClaim(UUID uid) throws ChaincodeOperationException, ExecutionException, InterruptedException {
		processById(uid, "recallClaim");
	}

	/**
	 * processById throws on a chaincode error, so the notification goes out only after the
	 * chaincode call has succeeded.
	 */
	public void sendToInsurance(UUID uid) throws ChaincodeOperationException, ExecutionException, InterruptedException {
		processById(uid, "sendToInsurance");
		// The notification is optional and is sent only when this environment variable is present.
		if (System.getenv("TRANSPORT_NOTIFICATION_CALLBACK_URL") != null) {
			notificationService.sendClaimNotification(uid);
		}
	}

	/**
	 * The parent must be an existing question; the timestamp and author are set here and replace
	 * any values the caller supplied.
	 */
	public void comment(ClaimComment claimComment) throws Exception {
		if (!claimQuestionRepository.existsById(claimComment.getParentUid())) {
			throw new Exception("Parent question not found");
		}
		claimComment.setCreatedDateTime(LocalDateTime.now());
		claimComment.setAuthor(orgInfo.getName());
		processClaimComment(claimComment);
	}

	/**
	 * The whole claim is sent as the single argument; a serialization failure is logged and
	 * wrapped, so callers see only ChaincodeOperationException.
	 */
	private void processClaim(String channelName, Claim claim, String fcn) throws ChaincodeOperationException,
			ExecutionException, InterruptedException {
		try {
			String[] args = {objectMapper.writeValueAsString(claim)};
			ChaincodeOperationResult result = queryChaincode(channelName, fcn, args);
			if (result.hasError()) {
				throw new ChaincodeOperationException(result.getError());
			}
		} catch (JsonProcessingException e) {
			log.error(String.format("Unable to jsonify claim: %s", claim.toString()), e);
			throw new ChaincodeOperationException(e);
		}
	}

	/**
	 * Shared by delete, recall and sendToInsurance; the chaincode function name is the only
	 * difference between them.
	 */
	private void processById(UUID uid, String fcn) throws ChaincodeOperationException, ExecutionException,
			InterruptedException {
		String channelName = claimRepository.getOne(uid).getChannelName();
		String[] args = {String.format(ARGS_UID, uid.toString())};
		ChaincodeOperationResult result = queryChaincode(channelName, fcn, args);
		if (result.hasError()) {
			throw new ChaincodeOperationException(result.getError());
		}
	}

	/**
	 * Checks run in order: required fields, then the reason, invoice, policy and insurance-type
	 * match, and the first failure throws; only a claim that passes every check is mutated.
	 */
	private void validateNewClaim(Claim claim) throws Exception {
		if (claim == null ||
				claim.getApplicant() == null || claim.getApplicant().isEmpty() ||
				claim.getInvoiceUID() == null ||
				claim.getInsurancePolicyUID() == null ||
				claim.getInsuranceType() == null ||
				claim.getNumber() == null || claim.getNumber().isEmpty() ||
				claim.getDate() == null ||
				claim.getRequestedSum() == null ||
				claim.getText() == null || claim.getText().isEmpty()) {
			throw new Exception("Incomplete claim data");
		}
		// The claim text must be the exact name of a ClaimReason constant, so the text field
		// doubles as the reason.
		if (null == ClaimReason.getByName(claim.getText())) {
			throw new Exception("Unsupported claim reason");
		}
		Invoice invoice = invoiceRepository.findById(claim.getInvoiceUID()).orElse(null);
		if (null == invoice) {
			throw new Exception("Invoice not found");
		}
		InsurancePolicy insurancePolicy = insurancePolicyRepository.findById(claim.getInsurancePolicyUID()).orElse(null);
		if (null == insurancePolicy) {
			throw new Exception("Policy not found");
		}
		// The claim's insurance type must equal the one on the referenced policy.
		if (claim.getInsuranceType() != insurancePolicy.getInsuranceType()) {
			throw new Exception("Insurance type doesn't match");
		}
		// A new claim starts as created, the only status in which deleteFile allows removing its
		// attachments.
		claim.setStatus(ClaimStatus.created);
		// Invoice and policy details and both companies' MSP ids and names are copied onto the
		// claim, so the chaincode gets them without separate lookups.
		claim.setInvoiceDate(invoice.getDate());
		claim.setInvoiceNumber(invoice.getNumber());
		claim.setInsurancePolicyNumber(insurancePolicy.getContractNumber());
		claim.setTransportCompanyMSP(insurancePolicy.getTransportCompanyMSP());
		claim.setTransportCompanyName(insurancePolicy.getTransportCompanyName());
		claim.setInsuranceCompanyMSP(insurancePolicy.getInsuranceCompanyMSP());
		claim.setInsuranceCompanyName(insurancePolicy.getInsuranceCompanyName());
	}

	/**
	 * The channel is the parent question's, whose existence comment() checked before calling this.
	 */
	private void processClaimComment(ClaimComment claimComment) throws ChaincodeOperationException, ExecutionException,
			InterruptedException {
		try {
			String[] args = {objectMapper.writeValueAsString(claimComment)};

			ChaincodeOperationResult result = queryChaincode(claimQuestionRepository.getOne(
							claimComment.getParentUid()).getChannelName(), "claimComment", args);
			if (result.hasError()) {
				throw new ChaincodeOperationException(result.getError());
			}
		} catch (JsonProcessingException e) {
			log.error(String.format("Unable to jsonify claimComment: %s", claimComment.toString()), e);
			throw new ChaincodeOperationException(e);
		}
	}

	/**
	 * Checks the upload, category, claim and insurer directory, writes the bytes to disk, then
	 * registers the file record in the chaincode and returns that record.
	 */
	public ClaimFile storeFile(UUID categoryUid, MultipartFile file) throws Exception {
		if (file.isEmpty()) {
			throw new Exception("File is empty");
		}
		ClaimCategory claimCategory = claimCategoryRepository.findById(categoryUid).orElse(null);
		if (null == claimCategory) {
			throw new Exception("Category not found");
		}
		Claim claim = claimRepository.findById(claimCategory.getClaimUid()).orElse(null);
		if (null == claim) {
			throw new Exception("Claim not found");
		}
		// The insurer directory must already exist, e.g. "/tk_ext/InsMSP/"; only the date folder
		// below it is created here.
		String extPath = String.format(EXT_PATH, claim.getInsuranceCompanyMSP());
		if (!Files.isDirectory(Paths.get(extPath))) {
			throw new Exception("Directory " + extPath + " doesn't exist");
		}
		ClaimFile claimFile = new ClaimFile();
		claimFile.setUid(UUID.randomUUID());
		claimFile.setCreatedDateTime(LocalDateTime.now());
		claimFile.setFileName(file.getOriginalFilename());
		claimFile.setCategoryUid(categoryUid);
		claimFile.setClaimUid(claimCategory.getClaimUid());
		// The hash is the Base64 form of the 32-byte SHA-256 digest of the contents, which gives a
		// 44-character string.
		claimFile.setFileHash(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
				.digest(file.getBytes())));
		// LocalDate.toString() gives an ISO yyyy-MM-dd folder name; getClaimFileBytes later
		// rebuilds the path from the same creation date.
		Path extDirPath = Paths.get(extPath + claimFile.getCreatedDateTime().toLocalDate().toString());
		if (!Files.isDirectory(extDirPath)) {
			// createDirectory creates only one level, which works because the parent was checked
			// above.
			Files.createDirectory(extDirPath);
		}
		// The file is stored under its uid rather than the uploaded name; the original name is
		// kept only in the record.
		Path fileStoredPath = Paths.get(extDirPath + File.separator + claimFile.getUid());
		// The bytes are written before the chaincode call, so the path exists when the record is
		// registered.
		Files.write(fileStoredPath, file.getBytes());

		// the stored file is removed again if registering it in the chaincode fails
		try {
			try {
				String[] args = {objectMapper.writeValueAsString(claimFile)};
				ChaincodeOperationResult result = queryChaincode(claimCategory.getChannelName(), "claimFile", args);
				if (result.hasError()) {
					throw new ChaincodeOperationException(result.getError());
				}
			} catch (JsonProcessingException e) {
				log.error(String.format("Unable to jsonify claimFile: %s", claimFile.toString()), e);
				throw new ChaincodeOperationException(e);
			}
		} catch (ChaincodeOperationException coe) {
			Files.delete(fileStoredPath);
			throw coe;
		}

		return claimFile;
	}

	/**
	 * Submits through invokeChaincodeAsync and blocks on get() until the result arrives; a failed
	 * future surfaces as ExecutionException and an interrupted wait as InterruptedException.
	 */
	private ChaincodeOperationResult queryChaincode(String channelName, String fcn, String[] args)
			throws InterruptedException, ExecutionException {
		return chaincodeConnector.invokeChaincodeAsync(
				channelName,
				CHAINCODE_NAME,
				fcn,
				args
		).get();
	}

	/**
	 * Files can only be removed while their claim is still in the created status.
	 */
	public void deleteFile(UUID uid) throws Exception {
		ClaimFile claimFile = claimFileRepository.findById(uid).orElse(null);
		if (null == claimFile) {
			throw new Exception("ClaimFile not found");
		}
		Claim claim = claimRepository.findById(claimFile.getClaimUid()).orElse(null);
		if (null == claim) {
			throw new Exception("Claim not found");
		}
		// Any other status, such as after sendToInsurance, rejects the removal.
		if (claim.getStatus() != ClaimStatus.created) {
			throw new Exception("Invalid claim status");
		}
		// the uid is the file's, so the channel comes from the file record, not from a claim
		ChaincodeOperationResult result = queryChaincode(claimFile.getChannelName(), "deleteClaimFile",
				new String[]{String.format(ARGS_UID, uid.toString())});
		if (result.hasError()) {
			throw new ChaincodeOperationException(result.getError());
		}
	}

	/**
	 * Rebuilds the storage path from the claim's insurer MSP and the file's creation date,
	 * matching storeFile's layout, and returns the original file name with the contents.
	 */
	public Pair<String, byte[]> getClaimFileBytes(UUID fileUid) throws Exception {
		ClaimFile claimFile = claimFileRepository.findById(fileUid).orElse(null);
		if (null == claimFile) {
			throw new Exception("ClaimFile not found");
		}
		Claim claim = claimRepository.findById(claimFile.getClaimUid()).orElse(null);
		if (null == claim) {
			throw new Exception("Claim not found");
		}
		Path fileStoredPath = getFilePath(fileUid, claim.getInsuranceCompanyMSP(),
				claimFile.getCreatedDateTime().toLocalDate().toString());
		return new Pair<>(claimFile.getFileName(), Files.readAllBytes(fileStoredPath));
	}

	/**
	 * Finds the resolution that owns the file uid; the file itself is read from /tk_ext/<insurer
	 * MSP>/resolution/<uid>.
	 */
	public Pair<String, byte[]> getResolutionFileBytes(UUID resolutionFileUid) throws Exception {
		ClaimResolution claimResolution = claimResolutionRepository.findByResolutionFileUid(resolutionFileUid);
		if (null == claimResolution) {
			throw new Exception("ClaimResolution not found");
		}
		Claim claim = claimRepository.findById(claimResolution.getClaimUid()).orElse(null);
		if (null == claim) {
			throw new Exception("Claim not found");
		}
		Path fileStoredPath = getFilePath(resolutionFileUid, claim.getInsuranceCompanyMSP(), "resolution");
		return new Pair<>(claimResolution.getResolutionFileName(), Files.readAllBytes(fileStoredPath));
	}

	/**
	 * Both the directory and the file must exist; e.g. MSP "InsMSP", folder "resolution" and uid u
	 * give /tk_ext/InsMSP/resolution/u.
	 */
	private Path getFilePath(UUID uid, String insuranceCompanyMSP, String customPath) throws Exception {
		String extPath = String.format(EXT_PATH, insuranceCompanyMSP) + customPath;
		if (!Files.isDirectory(Paths.get(extPath))) {
			throw new Exception("Directory " + extPath + " doesn't exist");
		}
		Path fileStoredPath = Paths.get(extPath + File.separator + uid);
		if (!Files.exists(fileStoredPath)) {
			throw new Exception("File doesn't exist: " + fileStoredPath.toString());
		}
		return fileStoredPath;
	}

	/**
	 * Builds the xlsx statement from the claim together with its invoice and returns it as bytes;
	 * a missing claim or invoice throws.
	 */
	public byte[] getClaimStatementForm(UUID claimUid) throws Exception {
		Claim claim = claimRepository.findById(claimUid).orElse(null);
		if (null == claim) {
			throw new Exception("Claim not found");
		}
		Invoice invoice = invoiceRepository.findById(claim.getInvoiceUID()).orElse(null);
		if (null == invoice) {
			throw new Exception("Invoice not found");
		}
		return xlsxClaimStatementBuilder.build(claim, invoice);
	}

}
