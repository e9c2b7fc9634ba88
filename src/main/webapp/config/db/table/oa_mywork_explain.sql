create table oa_mywork_explain
(
id int identity not null,
workid int null,
flowid int null,
nodeguid varchar(50) null,
process_guid varchar(50) null,
userid_from int null,
executorid int null,
state int null,
info varchar(1000) null,
content text null,
commitdate datetime null,
processdate datetime null,
primary key (id)
)
