create table oa_mywork_needdays
(
id int identity not null,
workid int null,
nodeguid varchar(50) null,
needdays int null,
needdayslog text null,
primary key (id)
)
