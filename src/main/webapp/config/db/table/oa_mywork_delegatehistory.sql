create table oa_mywork_delegatehistory
(
id int identity not null,
workid int null,
flowid int null,
process_guid varchar(50) null,
userid_from int null,
userid_to int null,
userid_assess int null,
type_ int null,
reason varchar(1000) null,
tip varchar(1000) null,
delegatedate datetime null,
assessdate datetime null,
assesstip int null,
primary key (id)
)
